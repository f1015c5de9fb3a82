/*
 * Maps three message kinds to integer codes and back. typeForInt scans values() in order and
 * returns TEXT for an unknown code, and typeValueByType does the same for a null type.
 */
package com.prilaren.feedback.message;

public enum MessageType {
    TEXT(0),
    OPTION(1),
    ASK(2);

    public final int typeValue;

    MessageType(int typeValue) {
        this.typeValue = typeValue;
    }

    public static MessageType typeForInt(int typeValue) {
        for (MessageType type : values()) {
            if (type.typeValue == typeValue) {
                return type;
            }
        }
        return TEXT;
    }

    public static int typeValueByType(MessageType type) {
        return type == null ? TEXT.typeValue : type.typeValue;
    }
}

/*
 * Lists the tutorial topics, each with a display tag and an event string set by its constructor.
 * The public setters change a constant's fields for the whole process, because every use of a
 * constant shares one instance. Tags are not unique.
 */
package com.calvinia.muscle.editor.bean;

public enum Tutorials {
    BODY_PERFECTION("Auto Body Perfection", "auto_body"),
    SLIM("Slim", "slim"),
    TALLER("Taller", "taller"),
    MUSCLE_ENHANCER("Muscle Enhancer", "muscle"),
    BELLY("Belly", "belly"),
    LEGS("Legs", "legs"),
    HIP("Hip", "hip"),
    SKIN("Skin Color", "skin"),
    FACIAL_FEATURES("Adjust Facial Features", "facial_features"),
    BEAUTIFY_FACE("Beautify Face", "beautify_face"),
    TOUCH_UP("Touch Up", "touch_up"),
    BODIES("Bodies", "bodies"),
    FACES("Faces", "faces"),
    /**
     * Has the same tag, "Slim", as SLIM, so only the event string tells the two apart.
     */
    WAIST("Slim", "waist"),
    ARMS("Arms", "arms"),
    ABS("Abs", "abs"),
    PECTORALS("Muscle", "pectorals"),
    TATTOO("Tattoo", "tattoo"),
    BEARD("Beard", "beard"),
    RESHAPE_FACE("Reshape_Face", "reshape_face"),
    RESHAPE_BODY("Reshape_Body", "reshape_body");

    private String tag;
    private String event;

    Tutorials(String tag, String event) {
        this.tag = tag;
        this.event = event;
    }

    public String getEvent() {
        return event;
    }

    public String getTag() {
        return tag;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}

/*
 * Face menu entry that adds a supportHalfFace flag to ThemeMenuBean. Both full constructors pass
 * -1 as the fourth ThemeMenuBean argument, and the no-argument constructor leaves the flag false.
 */
package com.calvinia.muscle.editor.bean;

public class FaceMenuBean extends ThemeMenuBean {
    /**
     * 是否支持处理半张人脸
     */
    public boolean supportHalfFace;

    public FaceMenuBean() {
    }

    public FaceMenuBean(int id, String name, int iconId,
                        String innerName, boolean supportHalfFace) {
        super(id, name, iconId, -1, innerName);
        this.supportHalfFace = supportHalfFace;
    }

    public FaceMenuBean(int id, String name, int iconId,
                        boolean pro, String innerName,
                        boolean supportHalfFace) {
        super(id, name, iconId, -1, pro, innerName);
        this.supportHalfFace = supportHalfFace;
    }
}

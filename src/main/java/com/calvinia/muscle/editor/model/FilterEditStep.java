/*
 * Edit step that holds a filter edit payload; getSegments replaces a null field, including one set
 * through setSegments(null), with a new FilterEditInfo, so it never returns null.
 */
package com.calvinia.muscle.editor.model;

public class FilterEditStep extends EditStep {

    private FilterEditInfo segments;

    @Deprecated
    public FilterEditStep() {
        super();
    }

    public FilterEditInfo getSegments() {
        if (segments == null) {
            segments = new FilterEditInfo();
        }
        return segments;
    }

    public void setSegments(FilterEditInfo segments) {
        this.segments = segments;
    }

    public FilterEditStep(int index) {
        super(index);
    }
}

/*
 * Holds one round's face-shape records, one PersonFace per target. Each PersonFace has a shape
 * mode and left and right intensity arrays whose neutral value is 0.5. updatePersonInfos and
 * instanceCopy duplicate each PersonFace and its arrays, while addPersonInfo stores the given
 * object. Lookup by targetIndex returns the first match or null.
 */
package com.calvinia.muscle.editor.model.image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RoundFaceInfo extends RoundBaseInfo {
    public static class PersonFace extends BaseAutoInfo {
        public int shapeMode;
        public float[] leftIntensities;
        public float[] rightIntensities;

        /**
         * Sets every entry to 0.5 only when both arrays exist; if either is null, nothing changes.
         */
        public void intensities2Default() {
            if (leftIntensities != null && rightIntensities != null) {
                Arrays.fill(leftIntensities, .5F);
                Arrays.fill(rightIntensities, .5F);
            }
        }

        /**
         * Values within 1e-5 of 0.5 count as default, so 0.500005 passes and 0.5001 does not. If
         * either array is null, no value is checked and the result is true.
         */
        public boolean intensitiesIsDefault() {
            if (leftIntensities != null && rightIntensities != null) {
                for (float value : leftIntensities) {
                    if (Math.abs(value - .5F) > 1e-5) {
                        return false;
                    }
                }
                for (float value : rightIntensities) {
                    if (Math.abs(value - .5F) > 1e-5) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Needs a non-null array and a valid index i; otherwise the array access throws.
         */
        public boolean isDefaultLeftValue(int i) {
            return Math.abs(leftIntensities[i] - .5F) < 1e-5;
        }

        public boolean isDefaultRightValue(int i) {
            return Math.abs(rightIntensities[i] - .5F) < 1e-5;
        }

        public boolean isDefaultValue(int i) {
            return isDefaultLeftValue(i) && isDefaultRightValue(i);
        }

        /**
         * Both arrays are copied so that later changes by the caller do not reach this record; if
         * either argument is null, both stored arrays are kept.
         */
        public void updateIntensities(float[] leftIntensities, float[] rightIntensities) {
            if (leftIntensities != null && rightIntensities != null) {
                this.leftIntensities = Arrays.copyOf(leftIntensities, leftIntensities.length);
                this.rightIntensities = Arrays.copyOf(rightIntensities, rightIntensities.length);
            }
        }

        @Override
        public PersonFace instanceCopy() {
            PersonFace copy = new PersonFace();
            copy.targetIndex = targetIndex;
            copy.shapeMode = shapeMode;
            // A null array stays null in the copy, and a non-null one gets its own array of the
            // same length.
            if (leftIntensities != null) {
                copy.leftIntensities = new float[leftIntensities.length];
                System.arraycopy(leftIntensities, 0, copy.leftIntensities, 0, leftIntensities.length);
            }
            if (rightIntensities != null) {
                copy.rightIntensities = new float[rightIntensities.length];
                System.arraycopy(rightIntensities, 0, copy.rightIntensities, 0, rightIntensities.length);
            }
            return copy;
        }
    }

    public final List<PersonFace> personInfos = new ArrayList<>(5);

    @Deprecated
    public RoundFaceInfo() {
    }

    public RoundFaceInfo(int roundId) {
        super(roundId);
    }

    /**
     * Returns the first record with a matching targetIndex, or null.
     */
    public PersonFace findPersonFace(int targetIndex) {
        for (PersonFace faceInfo : personInfos) {
            if (faceInfo.targetIndex == targetIndex) {
                return faceInfo;
            }
        }
        return null;
    }

    /**
     * A null argument is ignored; otherwise the list is replaced by copies of the given records.
     */
    public void updatePersonInfos(List<PersonFace> personInfos) {
        if (personInfos == null) {
            return;
        }
        this.personInfos.clear();
        for (PersonFace faceInfo : personInfos) {
            this.personInfos.add(faceInfo.instanceCopy());
        }
    }

    public void addPersonInfo(PersonFace personFace) {
        this.personInfos.add(personFace);
    }

    public List<PersonFace> getPersonInfos() {
        return new ArrayList<>(personInfos);
    }

    public boolean isEmpty() {
        return personInfos.isEmpty();
    }

    @Override
    public RoundFaceInfo instanceCopy() {
        RoundFaceInfo copy = new RoundFaceInfo(roundId);
        for (PersonFace faceInfo : personInfos) {
            copy.addPersonInfo(faceInfo.instanceCopy());
        }
        return copy;
    }
}

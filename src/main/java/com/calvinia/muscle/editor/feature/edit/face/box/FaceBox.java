/*
 * An empty class: it declares no fields, constructors or methods.
 */
package com.calvinia.muscle.editor.feature.edit.face.box;

public class FaceBox {

}

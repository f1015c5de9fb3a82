// Stand-in for TensorFlow Lite (org.tensorflow:tensorflow-lite): delegate marker interface.
package org.tensorflow.lite;

public interface Delegate {
}

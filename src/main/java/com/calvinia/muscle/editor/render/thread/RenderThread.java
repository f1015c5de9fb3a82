package com.calvinia.muscle.editor.render.thread;

public class RenderThread {
}

package com.calvinia.muscle.editor.util;

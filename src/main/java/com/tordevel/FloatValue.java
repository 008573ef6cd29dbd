/*
 * Holds one mutable float; its field and constructor are package-private.
 */
package com.tordevel;

public class FloatValue  {
    float value;

    FloatValue(float value) {
        this.value = value;
    }
}

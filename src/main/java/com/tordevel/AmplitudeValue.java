/*
 * Holds one float amplitude in a package-visible, mutable field.
 */
package com.tordevel;

public class AmplitudeValue {
    float amplitude;
    AmplitudeValue(float amplitude) {
        this.amplitude = amplitude;
    }
}

/* Stand-in for the esafirm image picker (not served here): how the picker returns; NONE hands the
   images back through onActivityResult, which is what this stand-in always does. */
package com.esafirm.imagepicker.features;

public enum ReturnMode {
    NONE
}

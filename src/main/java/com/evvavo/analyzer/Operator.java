/*
 * Operator keywords; PhraseParser builds its near regex from the constant's name.
 */
package com.evvavo.analyzer;

public enum  Operator {
    near;
}

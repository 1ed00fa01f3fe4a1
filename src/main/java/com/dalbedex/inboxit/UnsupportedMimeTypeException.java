/*
 * Checked exception that only passes its message string to Exception.
 */
package com.dalbedex.inboxit;

class UnsupportedMimeTypeException extends Exception {
    UnsupportedMimeTypeException(String errorMessage) {
        super(errorMessage);
    }
}

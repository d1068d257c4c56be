/*
 * Adds nothing to FileProvider and inherits all of its behaviour.
 */
package com.solnemex.lastanswer.customviews;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}

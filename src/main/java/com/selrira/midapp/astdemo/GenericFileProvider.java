/*
 * Subclasses the AndroidX FileProvider without adding or overriding anything.
 */
package com.selrira.midapp.astdemo;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}

/*
 * Subclasses the AndroidX FileProvider with no added behavior.
 */
package com.seltalia.fairyland.utils

import androidx.core.content.FileProvider

class GDTFileProvider: FileProvider() {
}

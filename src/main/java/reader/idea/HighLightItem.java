/*
 * A subtype of BookHighLight that adds nothing to it.
 */
package reader.idea;

import com.torbedor.iReader.JNI.runtime.BookHighLight;

public class HighLightItem extends BookHighLight {

}

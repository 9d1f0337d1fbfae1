/*
 * Holds only a log tag, taken from the object's runtime class name.
 */
package net.brivonor.dial.helpers

object MessageReceivedHelper {

    val TAG = javaClass.simpleName

}

/*
 * Empty subclass of the support FileProvider that inherits all of its behavior unchanged.
 */
package mellania.app;

import android.support.v4.content.FileProvider;

public class MyFileProvider extends FileProvider {
}

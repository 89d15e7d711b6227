/*
 * A checked IOException subtype that carries only a message.
 */
package userx;

import java.io.IOException;

final public class ReaderException extends IOException {

    public ReaderException(String message) {
        super(message);
    }
}

/*
 * Delivers either an integer code with a BluetoothChannel result, or an exception.
 */
package unnamed;

public interface Callback {
    void onResult(int code, BluetoothChannel result);

    void onError(Exception error);
}

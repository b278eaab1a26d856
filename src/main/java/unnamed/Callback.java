package unnamed;

public interface Callback {
    void onResult(int code, Result result);

    void onError(Exception error);
}

package app.eleven.com.fastfiletransfer.ads;

public interface AdProvider {
    void showSpot();
}

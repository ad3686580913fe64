package app.eleven.com.fastfiletransfer.models;

public class BaseDTO {
    private int code;
    private String message;

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

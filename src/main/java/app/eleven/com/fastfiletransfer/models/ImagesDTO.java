package app.eleven.com.fastfiletransfer.models;

import java.util.List;

public class ImagesDTO extends BaseDTO {
    private List<String> imageIds;

    public List<String> getImageIds() {
        return imageIds;
    }

    public void setImageIds(List<String> imageIds) {
        this.imageIds = imageIds;
    }
}

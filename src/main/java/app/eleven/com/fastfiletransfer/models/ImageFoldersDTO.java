package app.eleven.com.fastfiletransfer.models;

import java.util.List;

public class ImageFoldersDTO extends BaseDTO {
    private List<ImageFolderDTO> folders;

    public void setFolders(List<ImageFolderDTO> folders) {
        this.folders = folders;
    }
}

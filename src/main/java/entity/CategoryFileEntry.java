package entity;

/** A file filed under a category, by the category's name; the record name is the file path. */
public class CategoryFileEntry {
    private int id;
    private String category = "";
    private String path = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCategory() {
        return category;
    }

    public String getCategoryName() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getPath() {
        return path;
    }

    public String getFilePath() {
        return path;
    }

    public String getRecordName() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFilePath(String path) {
        this.path = path;
    }

    public void setRecordName(String path) {
        this.path = path;
    }
}

package data;

/**
 * One received push notification as stored on the device. vu is "1" once the user has opened
 * it, "0" before.
 */
public class NotificationItem {

    private final int id;
    private final String titre;
    private final String description;
    private final String type;
    private final String vu;
    private final String date;

    public NotificationItem(int id, String titre, String description, String type, String vu, String date) {
        this.id = id;
        this.titre = titre;
        this.description = description;
        this.type = type;
        this.vu = vu;
        this.date = date;
    }

    public int getId() {
        return id;
    }

    public String getTitre() {
        return titre;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public String getVu() {
        return vu;
    }

    public String getDate() {
        return date;
    }
}

package b.e.a.i0.o0;

public class TutorialItem {
    public final int type;
    public final String title;
    public final String description;

    public TutorialItem(int type, String title, String description) {
        this.type = type;
        this.title = title;
        this.description = description;
    }
}

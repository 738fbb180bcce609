package unnamed;

public class ClickMessage extends RegistryEntry {
    public String text;
    public String title;
    public boolean sound;
    public boolean vibrate;
    public boolean ongoing;
    public String tag;
    public boolean openApp;
    public String url;
    public String intentUri;
}

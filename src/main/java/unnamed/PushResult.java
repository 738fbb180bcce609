package unnamed;

public class PushResult extends RegistryEntry {
    public String command;
    public String packageName;
    public int code;
    public String error;
    public String data;
}

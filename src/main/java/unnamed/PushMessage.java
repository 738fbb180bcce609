package unnamed;

public class PushMessage extends RegistryEntry {
    public long id;
    public String payload;
}

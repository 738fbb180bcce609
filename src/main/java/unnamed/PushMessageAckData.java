package unnamed;

public class PushMessageAckData extends RegistryEntry {
    public long id;
}

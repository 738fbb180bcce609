package unnamed;

public enum NetworkType {
    NOT_CONNECTED, WIFI, MOBILE
}

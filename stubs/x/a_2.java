// Stand-in for datatransport EventInternal: compile-only, never reached by the app.
package x;

public class a_2 {
    public Builder c() {
        throw new UnsupportedOperationException();
    }

    public static class Builder {
        public Builder addMetadata(String key, String value) {
            throw new UnsupportedOperationException();
        }

        public a_2 build() {
            throw new UnsupportedOperationException();
        }
    }
}

package app.core;

public abstract class HashMixer {

    // Mengacak bit hash dengan konstanta MurmurHash3.
    public static int mixHash(int hash) {
        // Uses wrapping int arithmetic, and 0 maps to 0.
        return Integer.rotateLeft(hash * (-862048943), 15) * 461845907;
    }
}

package app.core;

import encoding.Decoder;
import json.JsonDecoder;
import runtime.Checks;
import runtime.ClassRefs;

public abstract class JsonDecoderUtils {
   /**
    * Fails fast with IllegalStateException naming the decoder's class when it isn't a JsonDecoder.
    * It never returns null.
    */
   public static final JsonDecoder asJsonDecoder(Decoder decoder) {
      Checks.checkNotNullParameter(decoder, "<this>");
      JsonDecoder jsonDecoder;
      if (decoder instanceof JsonDecoder) {
         jsonDecoder = (JsonDecoder)decoder;
      } else {
         jsonDecoder = null;
      }
      if (jsonDecoder == null) {
         throw new IllegalStateException("This serializer can be used only with Json format.Expected Decoder to be JsonDecoder, got " + ClassRefs.of(decoder.getClass()));
      }
      return jsonDecoder;
   }
}

/*
 * Narrows a generic Decoder to a JsonDecoder for serializers that need JSON-specific access.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.json.JsonDecoder;

public abstract class JsonDecoderUtils {
   public static final JsonDecoder asJsonDecoder(Decoder decoder) {
      Intrinsics.checkNotNullParameter(decoder, "<this>");
      JsonDecoder jsonDecoder;
      if (decoder instanceof JsonDecoder) {
         jsonDecoder = (JsonDecoder)decoder;
      } else {
         jsonDecoder = null;
      }
      if (jsonDecoder == null) {
         // A decoder of any other format is rejected with an IllegalStateException whose message
         // names its runtime Kotlin class.
         throw new IllegalStateException("This serializer can be used only with Json format.Expected Decoder to be JsonDecoder, got " + Reflection.getOrCreateKotlinClass(decoder.getClass()));
      }
      return jsonDecoder;
   }
}

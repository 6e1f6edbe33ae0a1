/*
 * Serves as a base decoder that is both the Decoder and the CompositeDecoder on one object, so
 * beginStructure and decodeInline hand back this same instance and the whole value is read from
 * it. Each element method ignores the element index and forwards to the matching single-value
 * method. Subclasses supply the byte, short, int and long reads. Float, double, boolean, char and
 * string reads are rejected with a SerializationException naming the concrete class. Nested
 * serializers run by having this decoder passed back to DeserializationStrategy.deserialize.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlinx.serialization.DeserializationStrategy;
import kotlinx.serialization.SerializationException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.Decoder;

public abstract class AbstractPrimitiveDecoder implements Decoder, CompositeDecoder {
   /**
    * Beyond the null check, descriptor and index are ignored; the value comes from decodeFloat,
    * which throws here unless a subclass overrides it.
    */
   @Override
   public float decodeFloatElement(SerialDescriptor descriptor, int index) {
      Intrinsics.checkNotNullParameter(descriptor, "descriptor");
      return this.decodeFloat();
   }

   /**
    * Does nothing, because beginStructure returned this object rather than opening separate state
    * that would need closing.
    */
   @Override
   public void endStructure(SerialDescriptor descriptor) {
      Intrinsics.checkNotNullParameter(descriptor, "descriptor");
   }

   @Override
   public float decodeFloat() {
      this.throwUnsupported();
      // Never reached, because throwUnsupported always throws; it only gives the method a
      // terminating statement.
      throw null;
   }

   /**
    * Runs the given strategy against this decoder, so nested values reuse the same primitive
    * reads.
    */
   public Object decodeSerializableValue(DeserializationStrategy deserializer) {
      Intrinsics.checkNotNullParameter(deserializer, "deserializer");
      return deserializer.deserialize(this);
   }

   @Override
   public Decoder decodeInline(SerialDescriptor descriptor) {
      Intrinsics.checkNotNullParameter(descriptor, "descriptor");
      return this;
   }

   @Override
   public boolean decodeBoolean() {
      this.throwUnsupported();
      throw null;
   }

   @Override
   public boolean decodeBooleanElement(SerialDescriptor descriptor, int index) {
      Intrinsics.checkNotNullParameter(descriptor, "descriptor");
      return this.decodeBoolean();
   }

   /**
    * Always reports a value as present, so nullable values are decoded as non-null and never come
    * back as null through this decoder.
    */
   @Override
   public boolean decodeNotNullMark() {
      return true;
   }

   @Override
   public byte decodeByteElement(SerialDescriptor descriptor, int index) {
      Intrinsics.checkNotNullParameter(descriptor, "descriptor");
      return this.decodeByte();
   }

   @Override
   public int decodeIntElement(SerialDescriptor descriptor, int index) {
      Intrinsics.checkNotNullParameter(descriptor, "descriptor");
      return this.decodeInt();
   }

   @Override
   public double decodeDouble() {
      this.throwUnsupported();
      throw null;
   }

   /**
    * Returns this same object, so structured reads continue on the subclass's own state.
    */
   @Override
   public CompositeDecoder beginStructure(SerialDescriptor descriptor) {
      Intrinsics.checkNotNullParameter(descriptor, "descriptor");
      return this;
   }

   @Override
   public long decodeLongElement(SerialDescriptor descriptor, int index) {
      Intrinsics.checkNotNullParameter(descriptor, "descriptor");
      return this.decodeLong();
   }

   @Override
   public abstract long decodeLong();

   @Override
   public double decodeDoubleElement(SerialDescriptor descriptor, int index) {
      Intrinsics.checkNotNullParameter(descriptor, "descriptor");
      return this.decodeDouble();
   }

   @Override
   public short decodeShortElement(SerialDescriptor descriptor, int index) {
      Intrinsics.checkNotNullParameter(descriptor, "descriptor");
      return this.decodeShort();
   }

   @Override
   public abstract short decodeShort();

   /**
    * Always throws, and the message carries the Kotlin class of the runtime subclass, which shows
    * which decoder refused the untyped read.
    */
   public void throwUnsupported() {
      throw new SerializationException(Reflection.getOrCreateKotlinClass(this.getClass()) + " can't retrieve untyped values");
   }

   @Override
   public char decodeCharElement(SerialDescriptor descriptor, int index) {
      Intrinsics.checkNotNullParameter(descriptor, "descriptor");
      return this.decodeChar();
   }

   /**
    * Ignores index and previousValue, and decodes the element fresh by running the strategy on
    * this decoder.
    */
   @Override
   public Object decodeSerializableElement(SerialDescriptor descriptor, int index, DeserializationStrategy deserializer, Object previousValue) {
      Intrinsics.checkNotNullParameter(descriptor, "descriptor");
      Intrinsics.checkNotNullParameter(deserializer, "deserializer");
      return this.decodeSerializableValue(deserializer);
   }

   @Override
   public char decodeChar() {
      this.throwUnsupported();
      throw null;
   }

   @Override
   public String decodeString() {
      this.throwUnsupported();
      throw null;
   }

   @Override
   public abstract int decodeInt();

   @Override
   public abstract byte decodeByte();

   /**
    * Looks up the descriptor of element index and passes it to decodeInline, which returns this
    * decoder.
    */
   @Override
   public Decoder decodeInlineElement(SerialDescriptor descriptor, int index) {
      Intrinsics.checkNotNullParameter(descriptor, "descriptor");
      return this.decodeInline(descriptor.getElementDescriptor(index));
   }
}

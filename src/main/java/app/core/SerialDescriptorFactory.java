package app.core;

import java.util.ArrayList;
import java.util.List;

import collections.ArrayView;
import app.collections.EmptyLists;
import app.collections.ErrorUtils;
import descriptors.ClassSerialDescriptorBuilder;
import descriptors.SerialDescriptor;
import descriptors.SerialDescriptorImpl;
import descriptors.StructureKind;
import functions.RouteHandler;
import text.StringUtils;

public abstract class SerialDescriptorFactory {
   /**
    * Blank names and CLASS kind are rejected before the builder runs, so configure is never called
    * on invalid input.
    */
   public static final SerialDescriptorImpl buildSerialDescriptor(String serialName, DescriptorKind kind, SerialDescriptor[] typeParameters, RouteHandler builder) {
      if (StringUtils.isBlank(serialName)) {
         throw new IllegalArgumentException("Blank serial names are prohibited");
      } else if (kind.equals(StructureKind.CLASS)) {
         throw new IllegalArgumentException("For StructureKind.CLASS please use 'buildClassSerialDescriptor' instead");
      } else {
         ClassSerialDescriptorBuilder descriptorBuilder = new ClassSerialDescriptorBuilder(serialName);
         builder.configure(descriptorBuilder);
         // Read after configure returns, so the count includes every element configure added.
         int elementCount = descriptorBuilder.elementNames.size();
         int typeParameterCount = typeParameters.length;
         List typeParameterList;
         // No type parameters share one empty list and one gets a singleton list. Two or more are
         // copied into a new ArrayList.
         if (typeParameterCount == 0) {
            typeParameterList = EmptyLists.EMPTY;
         } else if (typeParameterCount != 1) {
            typeParameterList = new ArrayList<>(new ArrayView(typeParameters, false));
         } else {
            typeParameterList = ErrorUtils.singletonList(typeParameters[0]);
         }

         return new SerialDescriptorImpl(serialName, kind, elementCount, typeParameterList, descriptorBuilder);
      }
   }
}

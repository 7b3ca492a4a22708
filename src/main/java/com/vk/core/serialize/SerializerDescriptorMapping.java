/*
 * Translates each Serializer.Descriptor constant's ordinal into a fixed case number from 1 to 9.
 * The number follows the constant itself, because the index is looked up through ordinal() at run
 * time.
 */
package com.vk.core.serialize;

public final class SerializerDescriptorMapping {

    /**
     * Sized from values(), so every constant has a slot. Constants not listed below read as 0.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[Serializer.Descriptor.values().length];
    static {
        $EnumSwitchMapping$0[Serializer.Descriptor.Boolean.ordinal()] = 1;
        $EnumSwitchMapping$0[Serializer.Descriptor.Byte.ordinal()] = 2;
        $EnumSwitchMapping$0[Serializer.Descriptor.Int.ordinal()] = 3;
        $EnumSwitchMapping$0[Serializer.Descriptor.Long.ordinal()] = 4;
        $EnumSwitchMapping$0[Serializer.Descriptor.Float.ordinal()] = 5;
        $EnumSwitchMapping$0[Serializer.Descriptor.Double.ordinal()] = 6;
        $EnumSwitchMapping$0[Serializer.Descriptor.String.ordinal()] = 7;
        $EnumSwitchMapping$0[Serializer.Descriptor.Bundle.ordinal()] = 8;
        $EnumSwitchMapping$0[Serializer.Descriptor.StreamParcelable.ordinal()] = 9;
    }
}

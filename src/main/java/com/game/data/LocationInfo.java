/*
 * Describes a position and network context as eight tagged fields: positionX and positionY strings
 * under tags 0 and 1, four shorts (mcc, mnc, lac, cellId) under tags 2 to 5, then clientIp and
 * wifiMac strings under tags 6 and 7. readFrom and writeTo use the same tag for each field.
 * appendTo prints the fields in the same order but under labels such as "iX" and "iMCC" rather
 * than the field names. Every field has a setter. All values start empty or zero.
 */
package com.game.data;

import com.renvatec.tagged.stream.StructPrinter;
import com.renvatec.tagged.stream.HexUtil;
import com.renvatec.tagged.stream.TaggedReader;
import com.renvatec.tagged.stream.TaggedWriter;
import com.renvatec.tagged.stream.TaggedStruct;

public final class LocationInfo extends TaggedStruct
{

    public String positionX;
    public String positionY;
    public short mcc;
    public short mnc;
    public short lac;
    public short cellId;
    public String clientIp;
    public String wifiMac;

    public LocationInfo()
    {
        positionX = "";
        positionY = "";
        mcc = 0;
        mnc = 0;
        lac = 0;
        cellId = 0;
        clientIp = "";
        wifiMac = "";
    }

    /**
     * The short fields are read with only a tag, unlike the int reads elsewhere, which also pass a
     * current value. Tag order 0 to 7 matches writeTo.
     */
    @Override
    public final void readFrom(TaggedReader input)
    {
        positionX = input.readString(0, true);
        positionY = input.readString(1, true);
        mcc = input.readShort(2);
        mnc = input.readShort(3);
        lac = input.readShort(4);
        cellId = input.readShort(5);
        clientIp = input.readString(6, true);
        wifiMac = input.readString(7, true);
    }

    /**
     * Coordinates go out as strings under tags 0 and 1, not as numbers. The four cell values are
     * written as shorts, so any value set through the setters must already fit in a Java short.
     */
    @Override
    public final void writeTo(TaggedWriter output)
    {
        output.writeString(positionX, 0);
        output.writeString(positionY, 1);
        output.writeShort(mcc, 2);
        output.writeShort(mnc, 3);
        output.writeShort(lac, 4);
        output.writeShort(cellId, 5);
        output.writeString(clientIp, 6);
        output.writeString(wifiMac, 7);
    }

    public final void setPositionX(String value)
    {
        positionX = value;
    }

    /**
     * The printed labels differ from the field names, for example positionX appears as "iX" and
     * cellId as "iCellId", so text output must be matched by these labels.
     */
    @Override
    public final void appendTo(StringBuilder builder, int level)
    {
        StructPrinter printer = new StructPrinter(builder, level);
        printer.printString(positionX, "iX");
        printer.printString(positionY, "iY");
        printer.printShort(mcc, "iMCC");
        printer.printShort(mnc, "iMNC");
        printer.printShort(lac, "iLAC");
        printer.printShort(cellId, "iCellId");
        printer.printString(clientIp, "clientIp");
        printer.printString(wifiMac, "wifiMac");
    }

    public final void setMcc(short value)
    {
        mcc = value;
    }

    public final void setPositionY(String value)
    {
        positionY = value;
    }

    public final void setMnc(short value)
    {
        mnc = value;
    }

    public final void setClientIp(String value)
    {
        clientIp = value;
    }

    public final void setLac(short value)
    {
        lac = value;
    }

    @Override
    public final Object clone()
    {
        Object obj = null;
        try
        {
            obj = super.clone();
        }
        catch(CloneNotSupportedException ex)
        {
            assert false;
        }
        return obj;
    }

    public final void setWifiMac(String value)
    {
        wifiMac = value;
    }

    public final void setCellId(short value)
    {
        cellId = value;
    }

    /**
     * Strings are compared with isSameObject and the four shorts with isSameShort. All eight
     * fields must match.
     */
    @Override
    public final boolean equals(Object obj)
    {
        LocationInfo other = (LocationInfo)obj;
        return HexUtil.isSameObject(positionX, other.positionX) && HexUtil.isSameObject(positionY, other.positionY) && HexUtil.isSameShort(mcc, other.mcc) && HexUtil.isSameShort(mnc, other.mnc) && HexUtil.isSameShort(lac, other.lac) && HexUtil.isSameShort(cellId, other.cellId) && HexUtil.isSameObject(clientIp, other.clientIp) && HexUtil.isSameObject(wifiMac, other.wifiMac);
    }
}

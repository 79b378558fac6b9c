package com.mitavik.mobile.ocr4.layout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Holds only the geometry of prebuilt text blocks; unlike MocrLayout it keeps no text and no
 * cache.
 */
@SuppressWarnings("PublicField")
public final class MocrPrebuiltLayoutInfo implements Serializable, Cloneable {
    // Array of prebuilt text blocks info
    private final ArrayList<MocrPrebuiltTextBlockInfo> prebuiltTextBlocksInfo = new ArrayList<MocrPrebuiltTextBlockInfo>();

    /*package*/ MocrPrebuiltLayoutInfo () {
    }

    /*package*/ void addTextBlock (MocrPrebuiltTextBlockInfo prebuiltTextBlockInfo) {
        prebuiltTextBlocksInfo.add (prebuiltTextBlockInfo);
    }

    /**
     * Every block is cloned, so the copy shares no block or Rect objects with this instance.
     */
    public Object clone() {
        MocrPrebuiltLayoutInfo newPrebuiltLayoutInfoObject = new MocrPrebuiltLayoutInfo ();
        for (MocrPrebuiltTextBlockInfo prebuiltTextBlockInfo : this.prebuiltTextBlocksInfo) {
            newPrebuiltLayoutInfoObject.addTextBlock ((MocrPrebuiltTextBlockInfo) prebuiltTextBlockInfo.clone());
        }
        return newPrebuiltLayoutInfoObject;
    }

    /**
     * Returns the array of text blocks.
     * Each object of {@link MocrPrebuiltTextBlockInfo} class contains information about a text block.
     *
     * @return the array of text blocks
     * @see MocrPrebuiltTextBlockInfo
     */
    public Collection<MocrPrebuiltTextBlockInfo> getPrebuiltTextBlocksInfo() {
        return prebuiltTextBlocksInfo;
    }
}

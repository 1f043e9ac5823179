// Stand-in for the host platform: the metadata of a label built at run time; createControl gives
// what the client draws.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp<LabelAp> {
    public void setName(LocaleString name) {
        props.put("text", String.valueOf(name));
    }

    public void setFontSize(int fontSize) {
        props.put("fontsize", fontSize);
    }

    public void setForeColor(String color) {
        props.put("forecolor", color);
    }

    public void setBackColor(String color) {
        props.put("backcolor", color);
    }

    public void setFontWeight(String fontWeight) {
        props.put("fontweight", fontWeight);
    }

    public void setTextAlign(String textAlign) {
        props.put("textalign", textAlign);
    }

    public void setLineHeight(String lineHeight) {
        props.put("lineheight", lineHeight);
    }
}

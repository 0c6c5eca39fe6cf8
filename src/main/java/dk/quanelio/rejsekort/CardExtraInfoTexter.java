/*
 * Keeps a Context and a CarddataItem given at construction for building card info text;
 * getNextText and NextReload, an AnInfoText implementation, each return a fixed string.
 */
package dk.quanelio.rejsekort;

import android.content.Context;

import dk.quanelio.rejsekort.database.CarddataItem;

public class CardExtraInfoTexter {

    interface AnInfoText {
        String getText();
    }

    private Context mContext;
    private CarddataItem mCarddataItem;

    public CardExtraInfoTexter(Context context, CarddataItem carddataItem) {
        this.mContext = context;
        this.mCarddataItem = carddataItem;
    }

    class NextReload implements AnInfoText {
        public String getText() {

            return "blabla";
        }
    }

    public String getNextText() {


        return "something";
    }

}

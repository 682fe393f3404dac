/*
 * Supplies the two pages of the search form, classic at position 0 and clinical at position 1, and
 * keeps a reference to each fragment as the pager instantiates it. Through those references the
 * container enables both search buttons together and reads the search data of a page, tagged "M"
 * for classic or "C" for clinical.
 */
package com.quanetix.android.medline;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

public class MedlSearchFragPagerAdapter extends FragmentPagerAdapter {
    private MedlSearchFrag msfClassicRef = null;
    private MedlSearchFrag msfClinicalRef = null;
    private MedlSearchContainer msc;

    public MedlSearchFragPagerAdapter(FragmentManager fm, MedlSearchContainer msc) {
        super(fm);
        this.msc = msc;
    }

    @Override
    public Fragment getItem(int position) {
        MedlSearchFrag msf = position != 1 ?
            MedlSearchFrag.newInstance(MedlSearchFrag.SearchType.classic.name()) :
            MedlSearchFrag.newInstance(MedlSearchFrag.SearchType.clinical.name());
        msf.setMedlSearchContainer(msc);
        return msf;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super may return a fragment that the FragmentManager restored without calling getItem,
        // so the reference is refreshed and the container set again here.
        MedlSearchFrag msf = (MedlSearchFrag)super.instantiateItem(container, position);
        if (position == 1) {
            msfClinicalRef = msf;
        }
        else {
            msfClassicRef = msf;
        }
        msf.setMedlSearchContainer(msc);
        return msf;
    }

    public void setSearchButtonEnabled(boolean enabled) {
        // Both forms get the update.
        if (msfClassicRef != null) {
            msfClassicRef.setSearchButtonEnabled(enabled);
        }
        if (msfClinicalRef != null) {
            msfClinicalRef.setSearchButtonEnabled(enabled);
        }
    }

    /**
     * Any whichItem other than 1 reads the classic form; the matching page must have been
     * instantiated first.
     */
    public SearchData getSearchData(int whichItem, String searchStr) {
        return (whichItem != 1) ?
                msfClassicRef.getSearchData(searchStr, "M") :
                msfClinicalRef.getSearchData(searchStr, "C");
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return (position != 1) ? "Classic" : "Clinical";
    }
}

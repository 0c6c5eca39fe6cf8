package dk.quanelio.rejsekort.views;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over sections: each section is a header row, of view type -2, followed by
 * the section's item rows. Subclasses give the sizes and bind the headers and the items.
 */
public abstract class SectionedRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private static final int VIEW_TYPE_HEADER = -2;

    public abstract int getSectionCount();

    public abstract int getItemCount(int section);

    public abstract void onBindHeaderViewHolder(VH holder, int section);

    public abstract void onBindViewHolder(VH holder, int section, int relativePosition, int absolutePosition);

    @Override
    public int getItemCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            count += 1 + getItemCount(section);
        }
        return count;
    }

    @Override
    public int getItemViewType(final int position) {
        return sectionAndRow(position)[1] < 0 ? VIEW_TYPE_HEADER : super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(final VH holder, final int position) {
        final int[] sectionAndRow = sectionAndRow(position);
        if (sectionAndRow[1] < 0) {
            onBindHeaderViewHolder(holder, sectionAndRow[0]);
        } else {
            onBindViewHolder(holder, sectionAndRow[0], sectionAndRow[1], position);
        }
    }

    /**
     * The section holding an adapter position, and the row within that section: -1 for its header,
     * 0 for its first item.
     */
    private int[] sectionAndRow(int position) {
        int section = 0;
        while (position > getItemCount(section)) {
            position -= 1 + getItemCount(section);
            section++;
        }
        return new int[]{section, position - 1};
    }
}

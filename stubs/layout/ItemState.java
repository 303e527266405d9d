package layout;

/** Stand-in for RecyclerView.State (androidx.recyclerview): the item count. */
public class ItemState {
    public int getItemCount() {
        return 0;
    }
}

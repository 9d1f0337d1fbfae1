/*
 * Tests the emoji and sticker pads in chat and the sticker store. views walks a view tree and
 * collects the shown views of one type. layout forces a fixed 480 by 800 layout so grids and lists
 * create their child views before they are searched or clicked. One test puts an emoji into the
 * message box and sends a sticker from the synced packs to the peer. The other checks the store's
 * loading state, lists its packs and adds one.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrilin.ducommcore.model.Sticker;
import com.jalrilin.ducommcore.utils.P;
import com.sellaro.library.EmoGridView;
import com.sellaro.library.emo.Emo;

import java.util.ArrayList;
import java.util.List;

import net.brivonor.dial.activity.ChatActivity;
import net.brivonor.dial.activity.StickerStoreActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StickerTest extends ChatJobTest {
    @SuppressWarnings("unchecked")
    static <T extends View> List<T> views(View root, Class<T> type, List<T> into) {
        if (type.isInstance(root) && root.isShown()) into.add((T) root);
        if (root instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) views(g.getChildAt(i), type, into);
        return into;
    }

    private static void layout(View v) {
        // Exact measure specs make the size independent of the window; pumping 100 ms afterwards
        // lets posted layout work run.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        pump(100);
    }

    @Test
    public void emojiGoIntoTheBoxAndAPickedStickerIsSentFromTheSyncedPacks() throws Exception {
        twoUsers();
        ChatActivity chat = openChatFromProfile();
        // Waits for the two added packs and then for ten stickers in the view model before the
        // pads are opened.
        waitUntil("packs added", 10_000, () -> P.getAddedStickerPacks(context).length() == 2);
        waitUntil("stickers synced", 10_000, () -> {
            ArrayList<Sticker> s = chat.stickerViewModel.getStickerListLive().getValue();
            return s != null && s.size() == 10;
        });

        chat.findViewById(R.id.ivEmoMsg).performClick();
        pump(300);
        View pad = chat.findViewById(R.id.flResoFragHolder);
        // Layout is forced after the pad opens so the emoji grid has child cells to click.
        layout(chat.getWindow().getDecorView());
        GridView emoGrid = views(pad, EmoGridView.class, new ArrayList<>()).get(0);
        View emoCell = emoGrid.getChildAt(0);
        views(emoCell, android.widget.TextView.class, new ArrayList<>()).get(0).performClick();
        String box = ((EditText) chat.findViewById(R.id.etEnterMsg)).getText().toString();
        // Tapping the first cell inserts that emoji's text, so the box must equal the first
        // adapter item's text.
        assertEquals(((Emo) emoGrid.getAdapter().getItem(0)).getEmo(), box);

        // Switches the pad to stickers and lays it out again, since the sticker list is a new
        // view.
        chat.findViewById(R.id.tvStickerTabEmo).performClick();
        pump(300);
        layout(chat.getWindow().getDecorView());
        RecyclerView grid = views(pad, RecyclerView.class, new ArrayList<>()).get(0);
        assertTrue(grid.getAdapter().getItemCount() > 0);
        // Tapping the first sticker sends it at once as a sticker message; the peer's copy carries
        // stickerId and packId in its content JSON.
        grid.getChildAt(0).performClick();
        waitUntil("peer gets the sticker", 5_000, () -> !peer.got("message", "\"type\":\"sticker\"").isEmpty());
        JSONObject content = new JSONObject(peer.got("message", "\"type\":\"sticker\"").get(0).getString("content"));
        assertEquals("1", content.getString("stickerId"));
        assertTrue(content.getString("packId").startsWith("pack"));
        // Sending a sticker must leave the emoji draft in the box untouched.
        assertEquals("the box keeps its draft", box, ((EditText) chat.findViewById(R.id.etEnterMsg)).getText().toString());
    }

    @Test
    public void stickerStoreShowsProgressWhileLoadingListsPacksAndAddsOne() {
        signIn(ME);
        // Built with create() only, so the progress bar can be checked before start and resume
        // run.
        org.robolectric.android.controller.ActivityController<StickerStoreActivity> c =
                Robolectric.buildActivity(StickerStoreActivity.class, new Intent(context, StickerStoreActivity.class)).create();
        StickerStoreActivity store = c.get();
        assertEquals("loading", View.VISIBLE, store.findViewById(R.id.pbStickerStore).getVisibility());
        c.start().resume().visible();
        RecyclerView rv = store.findViewById(R.id.rvStickerStore);
        waitUntil("packs listed", 10_000, () -> rv.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, store.findViewById(R.id.pbStickerStore).getVisibility());
        assertEquals(View.GONE, store.findViewById(R.id.tvNoStickerStore).getVisibility());
        layout(store.getWindow().getDecorView());
        // Uses the second row; its first shown Button is the add button, which after a click reads
        // Added, is disabled and records pack2 as added.
        List<Button> add = views(rv.getChildAt(1), Button.class, new ArrayList<>());
        assertEquals("Add", add.get(0).getText().toString());
        add.get(0).performClick();
        pump(200);
        assertEquals("Added", add.get(0).getText().toString());
        assertFalse(add.get(0).isEnabled());
        assertTrue(P.getAddedStickerPacks(context).toString().contains("pack2"));
    }
}

/*
 * Connects app code to Compose's internal text selection state, taking the registrar as a plain
 * Object so callers need not name the foundation types. Each public helper casts the argument to
 * SelectionRegistrarImpl and then tries to recover the SelectionManager captured by the
 * registrar's position-change callback. When the manager is found, reads and writes go through it.
 * Otherwise they fall back to the registrar's own subselection map and selectable list. Every
 * failure is swallowed and becomes an empty string, false or a no-op, so callers never see
 * exceptions.
 */
package cn.net.ralbenor.app.ui;

import androidx.compose.foundation.text.selection.Selectable;
import androidx.compose.foundation.text.selection.Selection;
import androidx.compose.foundation.text.selection.SelectionManager;
import androidx.compose.foundation.text.selection.SelectionRegistrar;
import androidx.compose.foundation.text.selection.SelectionRegistrarImpl;
import androidx.compose.foundation.text.selection.SelectionRegistrarKt;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.ui.layout.LayoutCoordinates;
import androidx.compose.ui.text.AnnotatedString;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import androidx.collection.LongObjectMap;
import androidx.collection.MutableLongObjectMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Compose 选区桥（部分内部状态通过反射访问）。
 */
public final class ArticleSelectionBridge {

    private ArticleSelectionBridge() {}

    /**
     * Casting through the raw type erases the element type, so the same local instance can be
     * handed out as ProvidableCompositionLocal<Object>.
     */
    public static ProvidableCompositionLocal<Object> localSelectionRegistrar() {
        ProvidableCompositionLocal<SelectionRegistrar> ref = SelectionRegistrarKt.getLocalSelectionRegistrar();
        @SuppressWarnings({"unchecked", "rawtypes"})
        ProvidableCompositionLocal<Object> out = (ProvidableCompositionLocal<Object>) (ProvidableCompositionLocal) ref;
        return out;
    }

    // 从选区注册器的位置变更回调所捕获的字段中取出 SelectionManager
    private static SelectionManager findSelectionManager(SelectionRegistrarImpl registrar) {
        try {
            // Scans the callback object's declared fields and returns the value of the first one
            // whose type is assignable to SelectionManager. It returns null if the callback is
            // unset, no field matches, or reflection throws.
            Function1<Long, Unit> cb = registrar.getOnPositionChangeCallback$foundation_release();
            if (cb == null) return null;
            for (Field f : cb.getClass().getDeclaredFields()) {
                if (SelectionManager.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    return (SelectionManager) f.get(cb);
                }
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * Returns the selected text, or an empty string for a non-registrar argument, no selection, or
     * any failure.
     */
    public static String getSelectedText(Object registrarObj) {
        if (!(registrarObj instanceof SelectionRegistrarImpl)) return "";
        SelectionRegistrarImpl registrar = (SelectionRegistrarImpl) registrarObj;
        try {
            SelectionManager manager = findSelectionManager(registrar);
            if (manager != null) {
                // The manager's text is used only when it is non-empty; an empty or null result
                // falls through to the per-selectable fallback below.
                AnnotatedString selected = manager.getSelectedText$foundation_release();
                if (selected != null && selected.getText().length() > 0) {
                    return selected.getText();
                }
            }
        } catch (Throwable ignore) {
        }
        // 回退：按各子选区拼接文本
        try {
            LongObjectMap<Selection> subs = registrar.getSubselections();
            if (subs == null || subs.isEmpty()) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            List<Selectable> selectables = registrar.getSelectables$foundation_release();
            // Pieces follow the order of the registrar's selectable list and are joined with
            // newlines. Selectables with no entry in the subselection map are skipped.
            for (Selectable sel : selectables) {
                Selection s = subs.get(sel.getSelectableId());
                if (s == null) continue;
                String txt = sel.getText().getText();
                // Crossed handles mean the end anchor comes first, so the two anchors are swapped.
                // Offsets are then clamped to the text. For example, text of length 5 with start 7
                // and end 9 becomes start 5, end 5, so nothing is appended.
                int start = (s.getHandlesCrossed() ? s.getEnd() : s.getStart()).getOffset();
                int end = (s.getHandlesCrossed() ? s.getStart() : s.getEnd()).getOffset();
                start = Math.max(0, Math.min(start, txt.length()));
                end = Math.max(start, Math.min(end, txt.length()));
                if (end > start) {
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(txt, start, end);
                }
            }
            return sb.toString();
        } catch (Throwable ignore) {
            return "";
        }
    }

    /**
     * True only when every selectable with non-empty text has a subselection covering its whole
     * text. Empty-text selectables are ignored, and if all of them are empty the result is false.
     */
    public static boolean isAllComposedSelected(Object registrarObj) {
        if (!(registrarObj instanceof SelectionRegistrarImpl)) return false;
        SelectionRegistrarImpl registrar = (SelectionRegistrarImpl) registrarObj;
        try {
            List<Selectable> selectables = registrar.getSelectables$foundation_release();
            LongObjectMap<Selection> subs = registrar.getSubselections();
            if (selectables == null || selectables.isEmpty() || subs == null || subs.isEmpty()) {
                return false;
            }
            int considered = 0;
            for (Selectable sel : selectables) {
                String txt = sel.getText().getText();
                if (txt.isEmpty()) continue;
                considered++;
                Selection s = subs.get(sel.getSelectableId());
                if (s == null) return false;
                // Min and max order the offsets whatever the handle direction. For example, start
                // 10 and end 0 on a 10-character text counts as fully selected.
                int start = Math.min(s.getStart().getOffset(), s.getEnd().getOffset());
                int end = Math.max(s.getStart().getOffset(), s.getEnd().getOffset());
                if (start > 0 || end < txt.length()) {
                    return false;
                }
            }
            return considered > 0;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Builds a select-all subselection for each usable selectable, merges them into one selection,
     * and pushes the result to the manager when one is found. Returns false if nothing could be
     * selected or anything threw.
     */
    public static boolean selectAllInContainer(Object registrarObj) {
        if (!(registrarObj instanceof SelectionRegistrarImpl)) return false;
        SelectionRegistrarImpl registrar = (SelectionRegistrarImpl) registrarObj;
        try {
            SelectionManager manager = findSelectionManager(registrar);
            List<Selectable> selectables = null;
            if (manager != null) {
                // Sorting needs attached container coordinates. Without them, the registrar's list
                // is used as it stands.
                LayoutCoordinates coords = manager.getContainerLayoutCoordinates();
                if (coords != null && coords.isAttached()) {
                    selectables = registrar.sort(coords);
                }
            }
            if (selectables == null) {
                selectables = registrar.getSelectables$foundation_release();
            }
            if (selectables == null || selectables.isEmpty()) return false;

            MutableLongObjectMap<Selection> subs = new MutableLongObjectMap<>();
            Selection merged = null;
            for (Selectable sel : selectables) {
                LayoutCoordinates lc = sel.getLayoutCoordinates();
                // Selectables are skipped when their coordinates exist but are detached, or when
                // they offer no select-all selection.
                if (lc != null && !lc.isAttached()) continue;
                Selection sAll = sel.getSelectAllSelection();
                if (sAll == null) continue;
                subs.put(sel.getSelectableId(), sAll);
                merged = merged == null ? sAll : merged.merge(sAll);
            }
            if (merged == null || subs.isEmpty()) return false;

            // The map is replaced even when no manager was found, so the registrar reflects the
            // select-all in both cases.
            registrar.setSubselections(subs);
            if (manager != null) {
                // The change callback receives the merged selection before it is stored. Handle
                // offsets and the toolbar are then refreshed through private methods called by
                // name.
                Function1<Selection, Unit> onChange = manager.getOnSelectionChange();
                if (onChange != null) onChange.invoke(merged);
                manager.setSelection(merged);
                invokePrivateNoArg(manager, "updateHandleOffsets");
                manager.setShowToolbar$foundation_release(true);
                invokePrivateNoArg(manager, "updateSelectionToolbar");
            }
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Looks up a declared no-argument method on SelectionManager by name, opens access to it and
     * invokes it. Any failure, including a missing method, is ignored.
     */
    private static void invokePrivateNoArg(SelectionManager manager, String methodName) {
        try {
            Method m = SelectionManager.class.getDeclaredMethod(methodName);
            m.setAccessible(true);
            m.invoke(manager);
        } catch (Throwable ignore) {
        }
    }

    /**
     * With a manager, onRelease does the clearing. Without one, only the registrar's subselection
     * map is emptied.
     */
    public static void clearSelection(Object registrarObj) {
        if (!(registrarObj instanceof SelectionRegistrarImpl)) return;
        SelectionRegistrarImpl registrar = (SelectionRegistrarImpl) registrarObj;
        try {
            SelectionManager manager = findSelectionManager(registrar);
            if (manager != null) {
                manager.onRelease();
            } else {
                registrar.setSubselections(new MutableLongObjectMap<>());
            }
        } catch (Throwable ignore) {
        }
    }
}

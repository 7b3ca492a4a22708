/*
 * Turns one outgoing message request into one or more locally built outgoing messages and queues a
 * background send task for each. The Builder validates and normalizes the input. execute then may
 * prefix bot-keyboard text, converts attachments, and loads and orders forwarded messages. It
 * hands everything to splitIntoMessages, which rewrites known mentions and splits the content into
 * per-message chunks. The drafts pass through a weighted merge and are announced through events,
 * and each resulting local id gets its own MsgSendBgTask in list order.
 */
package com.vk.im.engine.commands.messages;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.vk.analytics.eventtracking.VkTracker;
import com.vk.core.extensions.SparseArrayExtensions;
import com.vk.core.network.ServerTimeDiff;
import com.vk.im.engine.EngineApi;
import com.vk.im.engine.commands.BaseCommand;
import com.vk.im.engine.commands.etc.MembersInfoGetArgs;
import com.vk.im.engine.commands.etc.MembersInfoGetCmd;
import com.vk.im.engine.event.ContentPartialChangedEvent;
import com.vk.im.engine.event.OnMsgAddEvent;
import com.vk.im.engine.internal.AttachConverter;
import com.vk.im.engine.internal.IdValidator;
import com.vk.im.engine.internal.bg_tasks.BgTaskManager;
import com.vk.im.engine.internal.bg_tasks.filters.GroupIdFilter;
import com.vk.im.engine.internal.bg_tasks.tasks.send.MsgSendBgTask;
import com.vk.im.engine.internal.merge.messages.MsgWeightedMerge;
import com.vk.im.engine.internal.merge.messages.WeightStrategy;
import com.vk.im.engine.internal.storage.EngineStorage;
import com.vk.im.engine.internal.storage.StringMatchStrategy;
import com.vk.im.engine.internal.storage.dialogmodel.DialogEntry;
import com.vk.im.engine.internal.merge.dialogs.DialogUpdate;
import com.vk.im.engine.internal.storage.stats.StorageVersion;
import com.vk.im.engine.metrics.SendMetrics;
import com.vk.im.engine.metrics.SyncStateTracker;
import com.vk.im.engine.models.Member;
import com.vk.im.engine.models.MemberType;
import com.vk.im.engine.models.Peer;
import com.vk.im.engine.models.PeerType;
import com.vk.im.engine.models.Source;
import com.vk.im.engine.models.attaches.Attach;
import com.vk.im.engine.models.attaches.AttachAudioMsg;
import com.vk.im.engine.models.attaches.AttachGraffiti;
import com.vk.im.engine.models.attaches.AttachSticker;
import com.vk.im.engine.models.attaches.AttachSyncState;
import com.vk.im.engine.models.attaches.AttachWithId;
import com.vk.im.engine.models.conversations.BotKeyboard;
import com.vk.im.engine.models.groups.Group;
import com.vk.im.engine.models.messages.FwdMsg;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.engine.models.messages.MsgFromUser;
import com.vk.im.engine.models.messages.MsgSendSource;
import com.vk.im.engine.models.messages.MsgSyncState;
import com.vk.im.engine.utils.AttachUtils;
import com.vk.im.engine.utils.ListSplitter;
import com.vk.im.engine.utils.MessageIdUtils;
import com.vk.im.engine.utils.PeerIdUtils;
import com.vk.im.engine.utils.TextSplitter;
import com.vk.im.engine.utils.collection.IntArraySet;
import com.vk.im.engine.utils.collection.IntCollection;
import com.vk.im.engine.utils.collection.IntCollections;
import com.vk.im.engine.utils.collection.IntSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Добавляет сообщение в очередь на отправку в фоновой задаче
 */
public class MsgSendViaBgCmd extends BaseCommand<List<Msg>> {
    /**
     * Used as the source tag of every event and cache dispatch this command sends.
     */
    private static final String TAG = MsgSendViaBgCmd.class.getCanonicalName();

    /**
     * Shared by all instances and seeded with the current time; buildMessage draws each message's
     * random id from it.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    /**
     * Peer id the messages go to; its peer type decides the bot-keyboard prefix in chats and the
     * extra group handling in execute.
     */
    private final int dialogId;
    private final String text;
    /**
     * Only BOT_KEYBOARD changes behaviour here, and only when the dialog is a chat.
     */
    private final MsgSendSource source;
    private final String payload;
    private final String ref;
    private final String refSource;
    private final String entryPoint;
    private final List<? extends Attach> attaches;
    /**
     * Local ids of messages to forward; ids with no stored message are skipped when loading.
     */
    private final IntSet fwdMsgIds;
    private static final Pattern mentionPattern = Pattern.compile("(?<!\\|)(\\*|@)([a-zA-Z0-9]+)");

    /**
     * Copies builder state as is; build has already validated and normalized it.
     */
    private MsgSendViaBgCmd(Builder builder) {
        this.dialogId = builder.dialogId;
        this.text = builder.text;
        this.source = builder.source;
        this.payload = builder.payload;
        this.ref = builder.ref;
        this.refSource = builder.refSource;
        this.entryPoint = builder.entryPoint;
        this.attaches = builder.attaches;
        this.fwdMsgIds = builder.fwdMsgIds;
    }

    /**
     * Converts each requested attach with AttachConverter for the current member and stamps it
     * with a fresh local id from the storage version. An attach whose conversion throws is logged
     * and dropped, so the result can be shorter than the input. An empty input returns an
     * immutable empty list without touching the API.
     */
    private static List<Attach> prepareAttaches(
            @NonNull EngineApi api,
            @NonNull List<? extends Attach> attaches) {
        if (attaches.isEmpty()) {
            return Collections.emptyList();
        }

        Context context = api.getContext();
        StorageVersion storageVersion = api.getStorageVersion();
        int ownerId = api.getMember().getId();

        List<Attach> list = new ArrayList<>();
        for (int i = 0, size = attaches.size(); i < size; ++i) {
            Attach attach = attaches.get(i);

            Attach v;
            try {
                v = AttachConverter.convert(context, ownerId, attach);
            } catch (Exception e) {
                VkTracker.INSTANCE.logException(e);
                continue;
            }

            // The local flag is read from the original attach, not the converted one. Only an
            // AttachWithId flagged local is marked UPLOAD_REQUIRED; every other attach is marked
            // DONE.
            boolean local = attach instanceof AttachWithId && ((AttachWithId) attach).isLocal();
            v.setLocalId(storageVersion.getVersion());
            v.setSyncState(local ? AttachSyncState.UPLOAD_REQUIRED : AttachSyncState.DONE);

            list.add(v);
        }
        return list;
    }

    private static List<Msg> loadFwdMessages(@NonNull EngineApi api, @NonNull IntSet fwdMsgIds) {
        // One storage call fetches all ids at once; null values are filtered out below.
        SparseArray<Msg> messagesMap = api.getStorage().getMessagesDelegate().getEntryDelegate().getByLocalIds(fwdMsgIds);
        List<Msg> fwdSourceMsgs = new ArrayList<>(messagesMap.size());
        for (Msg msg : SparseArrayExtensions.values(messagesMap)) {
            if (msg != null) {
                fwdSourceMsgs.add(msg);
            }
        }
        // The order is whatever the returned array yields, and execute re-sorts it by vk id.
        return fwdSourceMsgs;
    }

    /**
     * Builds a FwdMsg for each source message with a fresh local id and the source's vk id, sender
     * and time. A MsgFromUser source also carries its text, caption, attaches and nested forwards,
     * whose local ids are then re-stamped recursively. Any other message type becomes a forward
     * with empty text and caption and no attaches or forwards.
     */
    private List<FwdMsg> toFwdMessages(@NonNull EngineApi api, @NonNull List<Msg> fwdMessages) {
        // Convert forward messages
        List<FwdMsg> fwdMsgs = new ArrayList<>(fwdMessages.size());
        for (Msg d : fwdMessages) {
            StorageVersion storageVersion = api.getStorageVersion();
            FwdMsg s = new FwdMsg();
            s.setLocalId(storageVersion.getVersion());
            s.setVkId(d.getVkId());
            s.setFrom(d.getFrom());
            s.setTime(d.getTime());
            if (d instanceof MsgFromUser) {
                MsgFromUser dd = (MsgFromUser) d;
                s.setText(dd.getText());
                s.setCaption(dd.getCaption());
                s.setAttaches(dd.getAttaches());
                s.setFwdMessages(dd.getForwards());

                assignAttachOwner(api, s.getAttaches());
                assignFwdMsgOwner(api, s.getForwards());
            } else {
                s.setText("");
                s.setCaption("");
                s.setAttaches(new ArrayList<Attach>(0));
                s.setFwdMessages(new ArrayList<FwdMsg>(0));
            }

            fwdMsgs.add(s);
        }

        return fwdMsgs;
    }

    /**
     * Gives each attach in the list a new local id from the storage version, changing the items in
     * place.
     */
    private static void assignAttachOwner(@NonNull EngineApi api, @NonNull List<Attach> attaches) {
        StorageVersion storageVersion = api.getStorageVersion();
        for (Attach attach : attaches) {
            attach.setLocalId(storageVersion.getVersion());
        }
    }

    /**
     * Walks nested forwards depth first and re-stamps each forward and its attaches, so the
     * recursion goes as deep as the forward nesting.
     */
    private void assignFwdMsgOwner(@NonNull EngineApi api, @NonNull List<FwdMsg> fwdMsgs) {
        StorageVersion storageVersion = api.getStorageVersion();
        for (FwdMsg fwdMsg : fwdMsgs) {
            fwdMsg.setLocalId(storageVersion.getVersion());
            assignAttachOwner(api, fwdMsg.getAttaches());
            assignFwdMsgOwner(api, fwdMsg.getForwards());
        }
    }

    /**
     * Produces the drafts in this order: text chunks, one message per sticker, per audio message
     * and per graffiti, then ordinary attach chunks, then forward chunks. sessionId is passed on
     * as the dialog id of every draft. Only drafts that carry text get the payload; attach and
     * forward drafts get an empty one.
     */
    private List<Msg> splitIntoMessages(@NonNull EngineApi api,
                                        int sessionId,
                                        String text,
                                        String payload,
                                        String ref,
                                        String refSource,
                                        List<Attach> attaches,
                                        List<FwdMsg> fwdMsgs,
                                        int phaseId) {
        // Empty text skips the mention pass, and textChunks may then be empty, which the merged
        // branch handles.
        if (text.length() != 0) {
            // Replace mentions of known users with links, restarting the search after each replacement
            retry:
            do {
                // Each replacement changes the string, so a new matcher restarts the scan from the
                // start, and a full pass with no replacement ends the loop. Unresolved mentions
                // earlier in the text are looked up again on every restart.
                Matcher matcher = mentionPattern.matcher(text);
                while (matcher.find()) {
                    String prefix = matcher.group(0);
                    String mention = matcher.group(2);
                    int userId = 0;
                    // Only the first strict domain match counts, and only if it is a user;
                    // otherwise userId stays zero and the mention is left as typed.
                    List<Member> users = api.getStorage().getUsersDelegate().searchUsersByDomain(mention, StringMatchStrategy.STRICT);
                    if (users.size() > 0 && users.get(0).getType() == MemberType.USER) {
                        userId = users.get(0).getId();
                    }
                    if (userId > 0) {
                        // Example: with user 42 stored under domain "bob", "hi @bob" becomes "hi
                        // [id42|@bob]"; group(0) keeps the '@' or '*' in the link text.
                        String s = "[id" + userId + "|" + prefix + "]";
                        text = text.substring(0, matcher.start()) + s + text.substring(matcher.end());
                        continue retry;
                    }
                }
                break;
            } while (true);
        }

        List<Attach> stickers = AttachUtils.filterByClass(attaches, AttachSticker.class);
        List<Attach> audioMsgs = AttachUtils.filterByClass(attaches, AttachAudioMsg.class);
        List<Attach> graffities = AttachUtils.filterByClass(attaches, AttachGraffiti.class);
        // Stickers, audio messages and graffiti are never combined with other content: each gets
        // its own message, and merging is ruled out.
        boolean exclusiveMessages = !stickers.isEmpty() || !audioMsgs.isEmpty() || !graffities.isEmpty();
        if (exclusiveMessages) {
            // Copies first so that removing the exclusive attaches leaves the incoming list
            // unchanged.
            attaches = new ArrayList<>(attaches);
            attaches.removeAll(stickers);
            attaches.removeAll(audioMsgs);
            attaches.removeAll(graffities);
        }

        // Size arguments are 4000 for text, 1 for each exclusive attach kind, 10 for ordinary
        // attaches and 99 for forwards.
        List<String> textChunks = TextSplitter.split(text, 4000);
        List<List<Attach>> stickersChunks = ListSplitter.split(stickers, 1);
        List<List<Attach>> audioChunks = ListSplitter.split(audioMsgs, 1);
        List<List<Attach>> graffitiChunks = ListSplitter.split(graffities, 1);
        List<List<Attach>> otherAttachChunks = ListSplitter.split(attaches, 10);
        List<List<FwdMsg>> fwdMsgChunks = ListSplitter.split(fwdMsgs, 99);

        // Largest chunk count across all content kinds. If every split returns no chunks, for
        // example because all attaches failed conversion and no forward was found, it is zero and
        // no message is built.
        int maxChunksCount = Math.max(
                textChunks.size(),
                Math.max(
                        Math.max(
                                Math.max(stickersChunks.size(), audioChunks.size()),
                                Math.max(graffitiChunks.size(), otherAttachChunks.size())
                        ),
                        fwdMsgChunks.size()));

        // Example, assuming each kind fits in one chunk: short text with three ordinary attaches
        // and two forwards gives a single message carrying all of them. Adding one sticker makes
        // exclusiveMessages true and yields four messages: text, sticker, attaches and forwards.
        boolean canMergeResultMessages = maxChunksCount == 1 && !exclusiveMessages;

        List<Msg> msgs = new ArrayList<>();
        if (canMergeResultMessages) {
            Msg one = buildMessage(api,
                    sessionId,
                    textChunks.isEmpty() ? "" : textChunks.get(0),
                    payload,
                    otherAttachChunks.isEmpty() ? Collections.<Attach>emptyList() : otherAttachChunks.get(0),
                    fwdMsgChunks.isEmpty() ? Collections.<FwdMsg>emptyList() : fwdMsgChunks.get(0),
                    ref,
                    refSource,
                    phaseId);

            msgs.add(one);
        } else {
            // Prepare text messages
            for (int i = 0; i < textChunks.size(); ++i) {
                Msg msg = buildMessage(api,
                        sessionId,
                        textChunks.get(i),
                        payload,
                        Collections.<Attach>emptyList(),
                        Collections.<FwdMsg>emptyList(),
                        ref,
                        refSource,
                        phaseId);
                msgs.add(msg);
            }

            // Prepare message with attaches
            for (int i = 0; i < stickersChunks.size(); ++i) {
                Msg msg = createMessage(api,
                        sessionId,
                        stickersChunks.get(i),
                        ref,
                        refSource,
                        phaseId);
                msgs.add(msg);
            }

            for (int i = 0; i < audioChunks.size(); ++i) {
                Msg msg = createMessage(api,
                        sessionId,
                        audioChunks.get(i),
                        ref,
                        refSource,
                        phaseId);
                msgs.add(msg);
            }

            for (int i = 0; i < graffitiChunks.size(); ++i) {
                Msg msg = createMessage(api,
                        sessionId,
                        graffitiChunks.get(i),
                        ref,
                        refSource,
                        phaseId);
                msgs.add(msg);
            }

            for (int i = 0; i < otherAttachChunks.size(); ++i) {
                Msg msg = createMessage(api,
                        sessionId,
                        otherAttachChunks.get(i),
                        ref,
                        refSource,
                        phaseId);
                msgs.add(msg);
            }

            // Prepare message with forwards
            for (int i = 0; i < fwdMsgChunks.size(); ++i) {
                List<FwdMsg> f = fwdMsgChunks.get(i);
                Msg msg = buildMessage(api,
                        sessionId,
                        "",
                        "",
                        Collections.<Attach>emptyList(),
                        f,
                        ref,
                        refSource,
                        phaseId);

                msgs.add(msg);
            }
        }

        return msgs;
    }

    /**
     * Shortcut for an attach-only draft with no text, payload or forwards.
     */
    private Msg createMessage(@NonNull EngineApi api,
                              int sessionId,
                              List<Attach> attaches,
                              String ref,
                              String refSource,
                              int phaseId) {
        return buildMessage(api,
                sessionId,
                "",
                "",
                attaches,
                Collections.<FwdMsg>emptyList(),
                ref,
                refSource,
                phaseId);
    }

    /**
     * Builds an unsent outgoing user message with vk id 0 and sync state IN_PROGRESS. The sender
     * is the current member, the time comes from the server-adjusted local clock, and the local id
     * comes from the storage version.
     */
    private static Msg buildMessage(@NonNull EngineApi api,
                                    int dialogId,
                                    String text,
                                    String payload,
                                    List<Attach> attaches,
                                    List<FwdMsg> fwdMsgs,
                                    String ref,
                                    String refSource,
                                    int phaseId) {
        StorageVersion storageVersion = api.getStorageVersion();
        MsgFromUser msg = new MsgFromUser();
        msg.setLocalId(storageVersion.getVersion());
        msg.setVkId(0);
        msg.setDialogId(dialogId);
        // nextInt(Integer.MAX_VALUE - 1) yields 0 to MAX_VALUE - 2, so adding 1 keeps the random
        // id between 1 and Integer.MAX_VALUE - 1, never zero.
        msg.setRandomId(random.nextInt(Integer.MAX_VALUE - 1) + 1);
        msg.setTime(ServerTimeDiff.INSTANCE.getLocalTime());
        msg.setFrom(new Member(MemberType.USER, api.getMember().getId()));
        msg.setIncoming(false);
        msg.setImportant(false);
        msg.setCaption("");
        msg.setText(text);
        msg.setPayload(payload);
        msg.setAttaches(attaches);
        msg.setFwdMessages(fwdMsgs);
        msg.setRef(ref);
        msg.setRefSource(refSource);
        msg.setSyncState(MsgSyncState.IN_PROGRESS);
        msg.setPhaseId(phaseId);
        return msg;
    }

    /**
     * Leaves out source, payload and entry point.
     */
    @Override
    public String toString() {
        return "MsgSendViaBgCmd{" +
                "mDialogId=" + dialogId +
                ", mText='" + text + '\'' +
                ", mRef='" + ref + '\'' +
                ", mRefSource='" + refSource + '\'' +
                ", mAttachList=" + attaches +
                ", mFwdMsgLocalIdList=" + fwdMsgIds +
                '}';
    }

    /**
     * Equality covers dialog id, text, ref, refSource, attaches and forward ids; source, payload
     * and entryPoint are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        MsgSendViaBgCmd that = (MsgSendViaBgCmd) o;

        if (dialogId != that.dialogId)
            return false;
        if (text != null ? !text.equals(that.text) : that.text != null)
            return false;
        if (ref != null ? !ref.equals(that.ref) : that.ref != null)
            return false;
        if (refSource != null ? !refSource.equals(that.refSource) : that.refSource != null)
            return false;
        if (attaches != null ? !attaches.equals(that.attaches) : that.attaches != null)
            return false;
        return fwdMsgIds != null ? fwdMsgIds.equals(that.fwdMsgIds) : that.fwdMsgIds == null;
    }

    /**
     * Uses the same fields as equals, so the two stay consistent; null fields contribute 0.
     */
    @Override
    public int hashCode() {
        int result = dialogId;
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (ref != null ? ref.hashCode() : 0);
        result = 31 * result + (refSource != null ? refSource.hashCode() : 0);
        result = 31 * result + (attaches != null ? attaches.hashCode() : 0);
        result = 31 * result + (fwdMsgIds != null ? fwdMsgIds.hashCode() : 0);
        return result;
    }

    /**
     * Drafts are built and merged first, and OnMsgAddEvent goes out with the merged messages.
     * Group state and the dialog are then updated, and only after that are send tasks enqueued,
     * followed by the content-change event and the cache dispatch. Returns the merged messages,
     * not the drafts.
     */
    @Override
    @NonNull
    public final List<Msg> execute(@NonNull EngineApi api) throws Exception {
        final EngineStorage storage = api.getStorage();
        final BgTaskManager bgTaskManager = api.getBgTaskManager();
        final PeerType sessionType = PeerIdUtils.peerTypeOf(dialogId);
        // Read once and stamped on every draft.
        final int phaseId = storage.getProfilesDelegate().getPhase();

        String text = this.text;
        // In a chat opened through a bot keyboard, the text gets a club link to the keyboard's
        // owner as a prefix, e.g. "[club7|Title] hello". A dialog with no stored entry or no
        // keyboard leaves the text unchanged.
        if (sessionType == PeerType.CHAT && this.source == MsgSendSource.BOT_KEYBOARD) {
            DialogEntry dialog = api.getStorage().getDialogsDelegate().getEntryDelegate().getDialog(dialogId);
            BotKeyboard keyboard = dialog == null ? null : dialog.getKeyboard();
            if (keyboard != null) {
                StringBuilder s = new StringBuilder();
                Member ownerSignedId = keyboard.getMember();
                MembersInfoGetArgs args = new MembersInfoGetArgs.Builder()
                        .addMember(ownerSignedId)
                        .setSource(Source.CACHE)
                        .build();
                MembersInfoGetCmd cmd = new MembersInfoGetCmd(args);
                // The member lookup runs synchronously inside this command and reads the cache
                // only. group is null when the cache has no entry, and the owner's signed id is
                // then used as the title.
                Group group = api.executeBlocking(this, cmd).getGroups().getValue(ownerSignedId.getId());
                String title = group == null ? "" + ownerSignedId.getSignedId() : group.getTitle();
                s.append("[club" + ownerSignedId.getId() + "|" + title + "]");
                s.append(" ");
                s.append(text);
                text = s.toString();
            }
        }

        // Conversion failures can make this list shorter than the one the builder validated.
        List<Attach> attaches = prepareAttaches(api, this.attaches);
        IntSet fwdMsgIds = this.fwdMsgIds;

        List<FwdMsg> fwdMsgs;
        // Storage is not queried when nothing is forwarded.
        if (fwdMsgIds.isEmpty()) {
            fwdMsgs = Collections.emptyList();
        } else {
            List<Msg> fwdSourceMsgs = loadFwdMessages(api, fwdMsgIds);
            // Выравнять в порядок, соответствующий vk порядку сообщений в форварде
            Collections.sort(fwdSourceMsgs, new Comparator<Msg>() {
                @Override
                public int compare(Msg msg1, Msg msg2) {
                    // Comparing as longs avoids the sign errors a subtraction could cause.
                    long id1 = msg1.getVkId();
                    long id2 = msg2.getVkId();
                    return Long.compare(id1, id2);
                }
            });
            fwdMsgs = toFwdMessages(api, fwdSourceMsgs);
        }

        // dialogId is passed as the sessionId argument.
        List<Msg> msgs = splitIntoMessages(api, dialogId, text, payload, ref, refSource, attaches, fwdMsgs, phaseId);

        // common metrics
        SyncStateTracker.INSTANCE.trackMsgs(msgs, entryPoint, api.getImConfig().getEventTracker());
        // Both metrics run on the drafts, before the merge.
        SendMetrics.INSTANCE.trackSend(api, dialogId, entryPoint);

        // The merge uses FORCE_LATEST weighting. Its returned list replaces the drafts, and local
        // ids are read from it so each send task refers to a merged message.
        MsgWeightedMerge merge = new MsgWeightedMerge(msgs, WeightStrategy.FORCE_LATEST);
        msgs = merge.merge(api);
        List<Integer> localIds = MessageIdUtils.toIdList(msgs);

        // Listeners receive the merged messages before any send task is queued.
        api.dispatch(this, new OnMsgAddEvent(TAG, dialogId, msgs));

        // handle group messages
        if (PeerIdUtils.peerTypeOf(dialogId) == PeerType.GROUP) {
            // For a group dialog, pending background tasks matching the group id are cancelled,
            // and receiving messages from that group is marked enabled.
            int groupId = PeerIdUtils.toRawId(dialogId);
            bgTaskManager.cancelMatching(new GroupIdFilter(groupId));
            storage.getGroupsDelegate().putMsgReceiveEnabled(groupId, true);
        }

        new DialogUpdate(dialogId, null, null, 0).merge(api);

        // Enqueues one task per message in list order, each identified by dialog id, entry point
        // and message local id.
        for (int i = 0; i < localIds.size(); ++i) {
            int localId = localIds.get(i);
            MsgSendBgTask task = new MsgSendBgTask.Builder()
                .setDialogId(dialogId)
                .setEntryPoint(entryPoint)
                .setMsgLocalId(localId)
                .build();
            bgTaskManager.enqueue(this, task);
        }

        // Signals a content change for the latest peer, then has the cache dispatcher publish this
        // dialog.
        api.dispatch(this, new ContentPartialChangedEvent(TAG, Peer.latest(), 1));
        api.getCacheDispatcher().dispatchDialog(TAG, dialogId);

        return msgs;
    }

    /**
     * Defaults are source USER_INPUT, entry point "unknown", and empty payload, ref, refSource,
     * text, attaches and forward ids. dialogId starts null and must be set before build.
     */
    public static final class Builder {
        private Integer dialogId;
        private String text;
        private MsgSendSource source = MsgSendSource.USER_INPUT;
        private String payload = "";
        private String entryPoint = "unknown";
        private String ref = "";
        private String refSource = "";
        private List<? extends Attach> attaches;
        private IntSet fwdMsgIds;

        public Builder() {
            this.text = "";
            this.dialogId = null;
            this.attaches = Collections.emptyList();
            this.fwdMsgIds = IntCollections.getEmptySet();
        }

        /**
         * Validated here and again in build.
         */
        public Builder setDialogId(int dialogId) {
            if (!IdValidator.isValidDialogId(dialogId)) {
                throw new IllegalArgumentException("Illegal dialogId value: " + dialogId);
            }
            this.dialogId = dialogId;
            return this;
        }

        /**
         * Rejects null at once instead of leaving it for build to normalize.
         */
        public Builder setText(String text) {
            if (text == null) {
                throw new IllegalArgumentException("text is null");
            }
            this.text = text;
            return this;
        }

        public Builder setSource(MsgSendSource source) {
            if (source == null) {
                throw new IllegalArgumentException("source is null");
            }
            this.source = source;
            return this;
        }

        public Builder setPayload(String payload) {
            if (payload == null) {
                throw new IllegalArgumentException("payload is null");
            }
            this.payload = payload;
            return this;
        }

        public Builder setRef(String ref) {
            if (ref == null) {
                throw new IllegalArgumentException("ref is null");
            }
            this.ref = ref;
            return this;
        }

        public Builder setRefSource(String refSource) {
            if (refSource == null) {
                throw new IllegalArgumentException("refSource is null");
            }
            this.refSource = refSource;
            return this;
        }

        public Builder setEntryPoint(String entryPoint) {
            if (entryPoint == null) {
                throw new IllegalArgumentException("entryPoint is null");
            }
            this.entryPoint = entryPoint;
            return this;
        }

        /**
         * Copies the list on every call, so a list given to setAttaches is not modified; adding n
         * attaches one by one copies O(n²) elements.
         */
        public Builder addAttach(Attach attach) {
            List<Attach> list = new ArrayList<Attach>(this.attaches);
            list.add(attach);
            this.attaches = list;
            return this;
        }

        public Builder setAttaches(List<? extends Attach> attaches) {
            // Copies the given list into a new ArrayList; a null list throws here.
            this.attaches = new ArrayList<>(attaches);
            return this;
        }

        /**
         * Stores the ids as an IntArraySet; they are validated only in build.
         */
        public Builder setFwdMsgIds(IntCollection msgIds) {
            this.fwdMsgIds = new IntArraySet(msgIds);
            return this;
        }

        /**
         * Throws if dialogId was never set or is invalid. It checks attaches with IdValidator and
         * forward ids with checkIdSet(…, false), then turns null strings and attaches into empty
         * values.
         */
        public MsgSendViaBgCmd build() {
            if (dialogId == null) {
                throw new IllegalArgumentException("dialogId is not defined");
            }
            if (!IdValidator.isValidDialogId(dialogId)) {
                throw new IllegalArgumentException("Illegal dialogId value: " + dialogId);
            }
            if (attaches != null) {
                IdValidator.checkAttaches(attaches);
            }
            if (fwdMsgIds != null) {
                IdValidator.checkIdSet(fwdMsgIds, false);
            }
            text = text == null ? "" : text;
            ref = ref == null ? "" : ref;
            refSource = refSource == null ? "" : refSource;
            attaches = attaches == null
                    ? Collections.<Attach>emptyList()
                    : new ArrayList<>(attaches);

            // A message needs non-empty text, at least one attach or at least one forward id, and
            // whitespace-only text passes. The check runs on the raw input, so attaches that later
            // fail conversion or forward ids with no stored message can still reduce what execute
            // builds.
            boolean hasBody = text.length() > 0
                    || !attaches.isEmpty()
                    || !fwdMsgIds.isEmpty();
            if (!hasBody) {
                throw new IllegalArgumentException("Message content is not defined");
            }

            return new MsgSendViaBgCmd(this);
        }
    }
}

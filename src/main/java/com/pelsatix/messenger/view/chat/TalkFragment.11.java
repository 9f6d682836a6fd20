package com.pelsatix.messenger.view.chat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.service.MessageService;
import com.pelsatix.messenger.service.UserService;
import com.pelsatix.messenger.service.PresenceService;
import com.pelsatix.messenger.view.KeyboardEventLinearLayout;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.custom.CustomSpinner;
import com.pelsatix.messenger.view.fragment.muc.MessageViewItem;
import com.pelsatix.messenger.view.adapter.TalkMenuAdapter;
import com.makeramen.roundedimageview.RoundedImageView;
import java.util.List;
import java.util.UUID;

public final class TalkFragment extends BaseFragment implements MessageService.MessageServiceListener, UserService.UserListener, KeyboardEventLinearLayout.OnKeyboardVisibilityListener, PresenceService.PresenceListener, MessageService.CountProvider, TalkMenuAdapter.MenuClickListener {

    private List<String> contactIds;

    String draftMessage;

    /**
     * A non-static inner class, so each adapter holds a reference to its TalkFragment.
     */
    final class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

        public class MessageViewHolder extends RecyclerView.ViewHolder {

            public TextView messageText;
            public ConstraintLayout replyArea;
            public TextView refMessageName;
            public TextView refMessageText;
            public ImageView refFileThumbnail;
            public LinearLayout translationParent;
            public TextView translationButton;
            public ProgressBar translationProgressBar;
            public LinearLayout translationIndent;
            public TextView translationText;
            public TextView timestamp;
            public TextView senderName;
            public ImageView tagIcon;
            public ImageView taggedIcon;
            public ProgressBar myselfProgressBar;
            public ImageView resendIcon;
            public RoundedImageView imageContent;
            public ImageView stampContent;
            public LinearLayout messageBody;
            public LinearLayout messageParent;
            public LinearLayout imageViewParent;
            public LinearLayout openGraphListParent;
            public ImageView avatarIcon;
            public ImageView avatarIconRight;
            public LinearLayout messageInfo;
            public LinearLayout buttonArea;
            public CustomSpinner spinner;
            public View newMessagesBorderline;
            public RecyclerView carouselArea;

            /**
             * Not set when the holder is built, so it starts as null.
             */
            public UUID messageUuid;

            /**
             * itemViewType here is the layout resource ID picked in onCreateViewHolder, not the
             * adapter's view type. Only row_message and row_message_system are handled; any other
             * value leaves every view field null.
             */
            public MessageViewHolder(View itemView, int itemViewType) {
                super(itemView);

                switch (itemViewType) {
                    // Each lookup assumes row_message defines that ID. A missing ID leaves the
                    // field null, and a view of another class fails the cast with
                    // ClassCastException.
                    case R.layout.row_message:
                        // Kept as a plain View, so no cast is needed.
                        newMessagesBorderline = itemView.findViewById(R.id.new_messages_borderline);
                        imageViewParent = (LinearLayout) itemView.findViewById(R.id.imageViewParent);
                        messageParent = (LinearLayout) itemView.findViewById(R.id.messageParent);
                        messageBody = (LinearLayout) itemView.findViewById(R.id.messageBody);
                        messageText = (TextView) itemView.findViewById(R.id.rowMessageText);
                        replyArea = (ConstraintLayout) itemView.findViewById(R.id.replyArea);
                        refMessageName = (TextView) itemView.findViewById(R.id.rowRefMessageName);
                        refMessageText = (TextView) itemView.findViewById(R.id.rowRefMessageText);
                        refFileThumbnail = (ImageView) itemView.findViewById(R.id.rowRefFileThumbnail);
                        translationParent = (LinearLayout) itemView.findViewById(R.id.rowTranslationParent);
                        translationButton = (TextView) itemView.findViewById(R.id.rowTranslationButton);
                        translationProgressBar = (ProgressBar) itemView.findViewById(R.id.translationProgressBar);
                        translationIndent = (LinearLayout) itemView.findViewById(R.id.rowTranslationIndent);
                        translationText = (TextView) itemView.findViewById(R.id.rowTranslationText);
                        timestamp = (TextView) itemView.findViewById(R.id.rowMessageTimestamp);
                        senderName = (TextView) itemView.findViewById(R.id.rowMessageName);
                        tagIcon = (ImageView)  itemView.findViewById(R.id.rowTagIcon);
                        taggedIcon = (ImageView)  itemView.findViewById(R.id.rowTaggedIcon);
                        myselfProgressBar = (ProgressBar)  itemView.findViewById(R.id.rowSucMessageMyselfProgressBar);
                        resendIcon = (ImageView)  itemView.findViewById(R.id.rowResendIcon);
                        imageContent = (RoundedImageView) itemView.findViewById(R.id.imageViewContent);
                        stampContent = (ImageView) itemView.findViewById(R.id.stampViewContent);
                        openGraphListParent = (LinearLayout) itemView.findViewById(R.id.openGraphListParent);
                        avatarIcon = (ImageView) itemView.findViewById(R.id.avatarIcon);
                        avatarIconRight = (ImageView) itemView.findViewById(R.id.avatarIconRight);
                        messageInfo = (LinearLayout) itemView.findViewById(R.id.rowMessageInfo);
                        buttonArea = (LinearLayout) itemView.findViewById(R.id.buttonArea);
                        spinner = (CustomSpinner) itemView.findViewById(R.id.spinner);
                        carouselArea = (RecyclerView)  itemView.findViewById(R.id.carouselArea);
                        break;

                    // System rows have only a text and a timestamp, so every other view is null
                    // and callers must check before touching one. Fields not listed here, such as
                    // the thumbnail, translation text, image content and carousel, also stay null
                    // because this branch never assigns them.
                    case R.layout.row_message_system:
                        newMessagesBorderline = null;
                        messageParent = null;
                        imageViewParent = null;
                        messageBody = null;
                        messageText = (TextView) itemView.findViewById(R.id.rowMessageSystemMessage);
                        replyArea = null;
                        refMessageName = null;
                        refMessageText = null;
                        translationParent = null;
                        translationButton = null;
                        timestamp = (TextView) itemView.findViewById(R.id.rowMessageSystemTimestamp);
                        tagIcon = null;
                        taggedIcon = null;
                        myselfProgressBar = null;
                        resendIcon = null;
                        senderName = null;
                        openGraphListParent = null;
                        avatarIcon = null;
                        avatarIconRight = null;
                        messageInfo = null;
                        buttonArea = null;
                        spinner = null;
                        break;
                }
            }
        }

        @Override
        public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // メッセージタイプに応じてレイアウトを切り替える
            MessageViewHolder messageViewHolder;
            View messageView;
            // Overwritten in both branches. The ID passed to the holder must match the layout
            // actually inflated, because the holder picks which views to look up by this value.
            int resId = R.layout.row_message_system;
            // Only SYSTEM_MESSAGE gets the system layout; every other view type, including unknown
            // ones, falls through to the regular message layout.
            if (viewType == MessageViewItem.Type.SYSTEM_MESSAGE.getValue()) {
                resId = R.layout.row_message_system;
                // attachToRoot is false because RecyclerView attaches the row itself; passing the
                // parent still lets the row's layout params resolve against it.
                messageView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_message_system, parent, false);
            } else {
                resId = R.layout.row_message;
                messageView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_message, parent, false);
            }
            messageViewHolder = new MessageViewHolder(messageView, resId);
            return messageViewHolder;
        }
    }
}

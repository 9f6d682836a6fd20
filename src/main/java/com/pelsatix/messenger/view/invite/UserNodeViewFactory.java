/*
 * Builds and updates the view of one tree node that is either a selectable user or an organization
 * header, the kind chosen by which field of NodeData is set. A user node mirrors its
 * SelectableUser: it starts selected or not from the selected flag, and toggle writes the node's
 * selection back into that flag while swapping between the checkmark and the profile image. An
 * organization node cannot be selected and only changes its arrow and background when expanded or
 * collapsed. Each instance keeps the views it created, so toggle needs createNodeView to have run
 * on the same instance first.
 */
package com.pelsatix.messenger.view.invite;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.pelsatix.messenger.App;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.dao.Device;
import com.pelsatix.messenger.service.ProfileService;
import com.pelsatix.messenger.view.fragment.profile.ProfileImage;

public final class UserNodeViewFactory extends com.unnamed.b.atv.model.TreeNode.BaseNodeViewHolder<UserNodeViewFactory.NodeData> {

    private boolean isUser;
    private String userId;
    private ImageView arrowView;
    private View nodeView;
    private boolean isBot = false;
    private ImageView iconView;
    private ProfileService userService;

    public UserNodeViewFactory(Context context) {
        super(context);
        // The profile service comes from the application's component, so context must belong to
        // the App application.
        userService = ((App) context.getApplicationContext()).getComponent().getService(ProfileService.class);
    }

    @Override
    public View createNodeView(com.unnamed.b.atv.model.TreeNode node, NodeData value) {
        LayoutInflater inflater = LayoutInflater.from(context);
        nodeView = inflater.inflate(R.layout.layout_icon_node, null, false);

        TextView tvValue = (TextView) nodeView.findViewById(R.id.node_value);
        arrowView = (ImageView) nodeView.findViewById(R.id.arrow);

        Space spacer = nodeView.findViewById(R.id.spacer);
        ViewGroup.LayoutParams layoutParams = spacer.getLayoutParams();
        SelectableUser selectableUser = value.row;

        // User node: row is set and organization is null.
        if (selectableUser != null && value.organization == null) {

            isUser = true;
            isBot = selectableUser.user.isBot();
            userId = selectableUser.user.getJid();
            node.setSelectable(true);
            tvValue.setText(selectableUser.user.getName());
            tvValue.setTextColor(context.getColor(R.color.textcolor));
            iconView = nodeView.findViewById(R.id.userIcon);
            if (selectableUser.selected) {
                node.setSelected(true);
                iconView.setImageResource(R.drawable.ic_row_checkmark);
            } else {
                node.setSelected(false);
                // An unselected user shows their profile image, with the person or bot icon as the
                // fallback resource.
                userService.loadProfileImage(context, userId, iconView, ProfileImage.Size.LARGE.getValue(), getIconRes(isBot));
            }

        } else if(value.row == null && value.organization != null) {

            // Organization header: row is null and organization is set; only these nodes make the
            // arrow visible.
            isUser = false;
            node.setSelectable(false);
            // An organization that is not enabled shows a generic not-public label instead of its
            // token.
            String orgName = value.organization.isEnabled() ? value.organization.getToken() : context.getResources().getString(R.string.organization_not_public);
            tvValue.setText(orgName);
            tvValue.setTextColor(context.getColor(R.color.subtextcolor));
            tvValue.setTypeface(Typeface.DEFAULT_BOLD);
            iconView = nodeView.findViewById(R.id.orgIcon);
            arrowView.setVisibility(View.VISIBLE);
            nodeView.setBackgroundColor(context.getColor(R.color.inactive_node));
        }

        iconView.setVisibility(View.VISIBLE);

        // Indent the node by its depth in the tree
        for (int i = 0; i <= node.getLevel(); i++) {
            // Runs level + 1 times, adding 20 to the spacer width each pass; a node at level 2
            // gains 60 pixels on top of the layout's width.
            layoutParams.width += 20;
        }
        spacer.setLayoutParams(layoutParams);

        return nodeView;
    }

    @Override
    public void toggle(boolean nodeExpanded) {

        if (isUser) {

            // User node: copies the tree's selection state into the shared SelectableUser, so code
            // reading the selection sees clicks made in the tree, and switches the icon to match.
            if (mNode.isSelected()) {
                ((NodeData) mNode.getValue()).row.selected = true;
                iconView.setImageResource(R.drawable.ic_row_checkmark);
            } else {
                ((NodeData) mNode.getValue()).row.selected = false;
                userService.loadProfileImage(context, userId, iconView, ProfileImage.Size.LARGE.getValue(), getIconRes(isBot));
            }

        } else {

            // Organization node: arrow down and active color when expanded, arrow right and
            // inactive color when collapsed.
            arrowView.setImageResource(nodeExpanded ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_right);
            nodeView.setBackgroundColor(nodeExpanded ? context.getColor(R.color.active_node) : context.getColor(R.color.inactive_node));
        }
    }


    /**
     * Fallback avatar for user nodes: bot icon for bots, person icon otherwise.
     */
    private int getIconRes(boolean isBot) {

        if (isBot) {
            return R.drawable.ic_bot;
        } else {
            return R.drawable.ic_person;
        }
    }

    /**
     * Value carried by a tree node; set exactly one of row or organization, since createNodeView
     * handles only those two cases.
     */
    public static class NodeData {

        public SelectableUser row;
        public Device organization;

        public NodeData(SelectableUser row, Device organization) {
            this.row = row;
            this.organization = organization;
        }
    }
}

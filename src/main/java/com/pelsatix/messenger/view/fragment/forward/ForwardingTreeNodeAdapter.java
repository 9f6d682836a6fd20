/*
 * Renders each node of a destination tree as one row. A row is either a selectable one-to-one
 * destination showing a checkmark or an avatar, or an organization header that expands and
 * collapses. Each node carries a NodeData, and whichever field is filled picks the branch in
 * createNodeView. createNodeView stores the row views and the destination JID in fields. toggle
 * later reads those fields, so it relies on createNodeView having run for the same holder. toggle
 * also writes the node's selection back into the destination's checked flag. Avatars come from a
 * ProfileService taken from the application component.
 */
package com.pelsatix.messenger.view.fragment.forward;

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

public final class ForwardingTreeNodeAdapter extends com.unnamed.b.atv.model.TreeNode.BaseNodeViewHolder<ForwardingTreeNodeAdapter.NodeData> {

    private View nodeView;

    /**
     * Picks the fallback avatar in getIconResource; starts false.
     */
    private boolean bot = false;

    private ProfileService profileService;

    private String destinationJid;

    /**
     * Set in createNodeView; toggle reads it to choose between destination and organization
     * behaviour.
     */
    private boolean isDestinationNode;

    private ImageView arrowView;

    private ImageView iconView;

    public ForwardingTreeNodeAdapter(Context context) {
        super(context);
        // The application context must be the App class, whose component supplies the
        // ProfileService.
        App app = (App) context.getApplicationContext();

        profileService = app.getComponent().getService(ProfileService.class);
    }

    @Override
    public View createNodeView(com.unnamed.b.atv.model.TreeNode node, NodeData data) {
        LayoutInflater inflater = LayoutInflater.from(context);
        nodeView = inflater.inflate(R.layout.layout_icon_node, null, false);

        TextView label = (TextView) nodeView.findViewById(R.id.node_value);
        arrowView = (ImageView) nodeView.findViewById(R.id.arrow);
        Space spacer = (Space) nodeView.findViewById(R.id.spacer);
        ViewGroup.LayoutParams spacerLayoutParams = spacer.getLayoutParams();

        DisplayForwardingDestination forwardingDestination = data.destination;


        // A node with a destination and no organization becomes a selectable destination row.
        if (forwardingDestination != null && data.organization == null) {
            this.isDestinationNode = true;

            destinationJid = forwardingDestination.getJid();

            node.setSelectable(true);

            label.setText(data.destination.getName());
            label.setTextColor(context.getColor(R.color.textcolor));

            iconView = (ImageView) nodeView.findViewById(R.id.userIcon);
            // The destination's checked flag seeds the node's selection, so a rebuilt row shows
            // earlier choices.
            if (data.destination.isChecked()) {
                node.setSelected(true);
                iconView.setImageResource(R.drawable.ic_row_checkmark);

            } else {
                node.setSelected(false);
                profileService.loadProfileImage(context, destinationJid, iconView, ProfileImage.Size.LARGE.getValue(), getIconResource(this.bot));
            }
        } else if (data.destination == null && data.organization != null) {
            // An organization-only node becomes a header that cannot be selected, with its arrow
            // shown and the inactive background.
            this.isDestinationNode = false;

            node.setSelectable(false);

            // Disabled organizations show the not-public text instead of their token.
            label.setText(data.organization.isEnabled() ? data.organization.getToken() : context.getResources().getString(R.string.organization_not_public));
            label.setTextColor(context.getColor(R.color.subtextcolor));
            label.setTypeface(Typeface.DEFAULT_BOLD);

            iconView = (ImageView) nodeView.findViewById(R.id.orgIcon);

            arrowView.setVisibility(View.VISIBLE);
            nodeView.setBackgroundColor(context.getColor(R.color.inactive_node));
        }

        iconView.setVisibility(View.VISIBLE);

        // The loop runs level + 1 times and adds 20 each pass. Level 0 adds 20 and level 2 adds 60
        // to the spacer's starting width.
        int level = node.getLevel();
        for (int i = 0; i <= level; i++) {
            spacerLayoutParams.width = spacerLayoutParams.width + 20;
        }

        // Update a new layout parameter.
        spacer.setLayoutParams(spacerLayoutParams);

        return nodeView;
    }

    /**
     * Destination rows copy mNode.isSelected() into the destination's checked flag and swap the checkmark and
     * avatar to match. Organization rows show the expanded state through the arrow and background
     * color.
     */
    @Override
    public void toggle(boolean expanded) {
        if (this.isDestinationNode) {
            if (mNode.isSelected()) {
                ((NodeData) mNode.getValue()).destination.setChecked(true);
                iconView.setImageResource(R.drawable.ic_row_checkmark);
            } else {
                ((NodeData) mNode.getValue()).destination.setChecked(false);
                profileService.loadProfileImage(context, destinationJid, iconView, ProfileImage.Size.LARGE.getValue(), getIconResource(this.bot));
            }
        } else {
            arrowView.setImageResource(expanded ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_right);
            nodeView.setBackgroundColor(expanded ? context.getColor(R.color.active_node) : context.getColor(R.color.inactive_node));
        }
    }

    private int getIconResource(boolean bot) {
        return bot ? R.drawable.ic_bot : R.drawable.ic_person;
    }


    /**
     * Exactly one of the two fields is expected to be set; createNodeView handles only those two
     * shapes.
     */
    public static class NodeData {
        public DisplayForwardingDestination destination;
        public Device organization;

        public NodeData(DisplayForwardingDestination destination, Device organization) {
            this.destination = destination;
            this.organization = organization;
        }
    }
}

/*
 * Picks the icon and alpha for an item's ImageView in up to three stages. First, type-specific
 * pictures are set for devices and folders. If none was set, the fallback thumbnail types are
 * tried in order. If still none, a generic icon is chosen by item type or file extension. Every
 * non-null item then gets applyDimming, which sets the alpha from isCloud.
 */
package com.lanladex.android.view;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import app.access.FileName;

import app.device3.Device2;

import app.element.ElementUtils;

import app.error.FlaggedException;

import app.io.RemoteNode;

import app.item.ShareableNode;
import app.item.Workspace;

import com.lanladex.android.AccessChecker;
import com.lanladex.android.R;

import filefilter.BlobElement;

import torrent.Torrent;

import java.io.ByteArrayInputStream;

public final class ItemIcons {

   public static void setIcon(final ItemInfo itemInfo, final ImageView imgView, final boolean isCloud, final Workspace wsp) {
      if (itemInfo.isAvailable()) {
         // An available ItemInfo supplies its resource id directly through getIndex.
         imgView.setImageResource(itemInfo.getIndex());
         applyDimming(imgView, isCloud);
      } else {
         setIcon(itemInfo.getItem(), imgView, isCloud, wsp);
      }
   }

   public static void setIcon(final Torrent item, final ImageView imgView, final boolean isCloud, final Workspace wsp) {
      // Passes a fixed pair of thumbnail types, which are tried first to last.
      setIconWithFallback(item, imgView, new byte[] { 52, 53 }, isCloud, wsp);
   }

   public static void setIconWithFallback(final Torrent item, final ImageView imgView, final byte[] fallbackAvatarTypes, final boolean isCloud, final Workspace wsp) {
      if (item == null) {
         // A null item gets a fixed generic icon, and applyDimming is skipped.
         imgView.setImageResource(R.drawable.additional_lanladex_iphone_icons12g);
      } else {
         // Tracks whether a stage has set the icon; the later stages run only while it is false.
         boolean handled = false;
         try {
            switch (item.getType()) {
            case 7: // device
               final String productId = ((Device2)item).getProductId();
               // The product id selects the device picture, and any id not listed gets the last
               // drawable in the chain.
               final int imgId = "2bignetwork2r".equals(productId) ? R.drawable.twobignetwork2r : "5bigpronas".equals(productId) ? R.drawable.fivebigpronas : "familibox".equals(productId) ? R.drawable.familibox : R.drawable.familibox;
               imgView.setImageResource(imgId);
               handled = true;
               break;
            case 10:
            case 12: // folders
               // Trash is open when its size is above 0 and closed at 0; the break skips the
               // sharing icons.
               if (AccessChecker.isTrash(item)) {
                  if (item.getSize() > 0) {
                     imgView.setImageResource(R.drawable.trash_open);
                  } else {
                     imgView.setImageResource(R.drawable.trash_closed);
                  }
                  handled = true;
                  break;
               }
               // && binds tighter than ||. With no workspace the folder always counts as shared;
               // otherwise it counts as shared only when it is a remote node that the workspace
               // doesn't own.
               final boolean isShared = wsp == null || item instanceof RemoteNode && !wsp.isOwnedBy(((RemoteNode)item).getNative());
               if (isShared) {
                  // Folders seen as shared tell apart only three sub-sharing levels; every other
                  // level gets the plain icon.
                  switch (item.getSharingLevel()) {
                  case PRIVATE_WITH_PUBLIC_SUBS:
                     imgView.setImageResource(R.drawable.unknown_u_32);
                     break;
                  case PRIVATE_WITH_SHARED_SUBS:
                     imgView.setImageResource(R.drawable.unknown_f_32);
                     break;
                  case PRIVATE_WITH_SHARED_AND_PUBLIC_SUBS:
                     imgView.setImageResource(R.drawable.unknown_fu_32);
                     break;
                  default:
                     imgView.setImageResource(R.drawable.unknown_32);
                  }
               } else {
                  // The icon for an own folder depends on its sharing level and its state. Public
                  // beats synced, which beats neither: a PRIVATE folder that is both public and
                  // synced gets fpb32.
                  boolean isInWorkspace = false;
                  if (AccessChecker.isPublic(item)) {
                     isInWorkspace = true;
                  }
                  boolean isSynced = false;
                  if (item instanceof RemoteNode && ElementUtils.isEnabled(((RemoteNode)item).getNative())) {
                     isSynced = true;
                  }
                  switch (item.getSharingLevel()) {
                  case SHARED:
                  case SHARED_BY_PASSWORD:
                     if (isInWorkspace) {
                        imgView.setImageResource(R.drawable.ffb32);
                     } else if (isSynced) {
                        imgView.setImageResource(R.drawable.ffs32);
                     } else {
                        imgView.setImageResource(R.drawable.ff32);
                     }
                     break;
                  case SHARED_WITH_PUBLIC_SUBS:
                  case SHARED_BY_PASSWORD_WITH_PUBLIC_SUBS:
                     if (isInWorkspace) {
                        imgView.setImageResource(R.drawable.ffub32);
                     } else if (isSynced) {
                        imgView.setImageResource(R.drawable.ffus32);
                     } else {
                        imgView.setImageResource(R.drawable.ffu32);
                     }
                     break;
                  case PRIVATE:
                     if (isInWorkspace) {
                        imgView.setImageResource(R.drawable.fpb32);
                     } else if (isSynced) {
                        imgView.setImageResource(R.drawable.fps32);
                     } else {
                        imgView.setImageResource(R.drawable.fp32);
                     }
                     break;
                  case PRIVATE_WITH_PUBLIC_SUBS:
                     if (isInWorkspace) {
                        imgView.setImageResource(R.drawable.fpub32);
                     } else if (isSynced) {
                        imgView.setImageResource(R.drawable.fpus32);
                     } else {
                        imgView.setImageResource(R.drawable.fpu32);
                     }
                     break;
                  case PRIVATE_WITH_SHARED_SUBS:
                     if (isInWorkspace) {
                        imgView.setImageResource(R.drawable.fpfb32);
                     } else if (isSynced) {
                        imgView.setImageResource(R.drawable.fpfs32);
                     } else {
                        imgView.setImageResource(R.drawable.fpf32);
                     }
                     break;
                  case PRIVATE_WITH_SHARED_AND_PUBLIC_SUBS:
                     if (isInWorkspace) {
                        imgView.setImageResource(R.drawable.fpfub32);
                     } else if (isSynced) {
                        imgView.setImageResource(R.drawable.fpfus32);
                     } else {
                        imgView.setImageResource(R.drawable.fpfu32);
                     }
                     break;
                  // Covers every sharing level not listed above.
                  default:
                     if (isInWorkspace) {
                        imgView.setImageResource(R.drawable.fub32);
                     } else if (isSynced) {
                        imgView.setImageResource(R.drawable.fus32);
                     } else {
                        imgView.setImageResource(R.drawable.fu32);
                     }
                  }
               }
               handled = true;
               break;
            default:
               break;
            }
         } catch (final FlaggedException e) {
            // keep handled = false
         }
         if (!handled) {
            // Stops at the first type whose thumbnail exists and returns a non-null blob; the
            // blob's bytes are decoded into a BitmapDrawable.
            for (final byte avatarType : fallbackAvatarTypes) {
               if (!handled) {
                  try {
                     if (AccessChecker.hasThumbnail(item, avatarType)) {
                        final BlobElement blob = AccessChecker.getThumbnail(item, avatarType);
                        if (blob != null) {
                           imgView.setImageDrawable(new BitmapDrawable(new ByteArrayInputStream(blob.getData())));
                           handled = true;
                        }
                     }
                  } catch (final FlaggedException e) {
                     // A placeholder is set but handled stays false, so a later thumbnail type or
                     // the generic stage can still replace it.
                     if (item instanceof ShareableNode) {
                        imgView.setImageResource(R.drawable.folder_not_available);
                     } else {
                        imgView.setImageResource(R.drawable.additional_lanladex_iphone_icons12g);
                     }
                  }
               }
            }
         }
         if (!handled) {
            try {
               switch (item.getType()) {
               case 6:
                  imgView.setImageResource(R.drawable.group);
                  break;
               case 5:
                  imgView.setImageResource(R.drawable.user);
                  break;
               // Folders that reach this point, for example after an exception in the first stage,
               // get the plain folder icon.
               case 10:
               case 12:
                  imgView.setImageResource(R.drawable.fu32);
                  break;
               // Case order doesn't matter in a switch, so types 2, 1 and 0 below still reach
               // their own cases instead of this default.
               default:
                  final FileName fn = item.getFileName();
                  if (fn != null) {
                     final String ext = fn.extension();
                     if (ext != null) {
                        // Matching is case-insensitive: an extension of DOCX lowercases to docx
                        // and takes the document icon. A missing name, a missing extension or an
                        // unlisted extension all get the same generic icon.
                        final String extLower = ext.toLowerCase();
                        if (extLower.equals("pdf")) {
                           imgView.setImageResource(R.drawable.additional_lanladex_iphone_icons4);
                        } else if (extLower.equals("txt") || extLower.equals("rtf")) {
                           imgView.setImageResource(R.drawable.additional_lanladex_iphone_icons5);
                        } else if (extLower.equals("doc") || extLower.equals("docx") || extLower.equals("odt")) {
                           imgView.setImageResource(R.drawable.additional_lanladex_iphone_icons6);
                        } else if (extLower.equals("xls") || extLower.equals("xlsx") || extLower.equals("ods") || extLower.equals("csv")) {
                           imgView.setImageResource(R.drawable.additional_lanladex_iphone_icons7);
                        } else if (extLower.equals("ppt") || extLower.equals("pptx") || extLower.equals("pps")) {
                           imgView.setImageResource(R.drawable.additional_lanladex_iphone_icons8);
                        } else {
                           imgView.setImageResource(R.drawable.additional_lanladex_iphone_icons10);
                        }
                     } else {
                        imgView.setImageResource(R.drawable.additional_lanladex_iphone_icons10);
                     }
                  } else {
                     imgView.setImageResource(R.drawable.additional_lanladex_iphone_icons10);
                  }
                  break;
               case 2:
                  imgView.setImageResource(R.drawable.additional_lanladex_iphone_icons1);
                  break;
               case 1:
                  imgView.setImageResource(R.drawable.additional_lanladex_iphone_icons2);
                  break;
               case 0:
                  imgView.setImageResource(R.drawable.additional_lanladex_iphone_icons3);
                  break;
               }
            } catch (final FlaggedException e) {
               // If reading the type or file name fails, a ShareableNode shows the not-available
               // folder, and anything else shows the generic icon.
               if (item instanceof ShareableNode) {
                  imgView.setImageResource(R.drawable.folder_not_available);
               } else {
                  imgView.setImageResource(R.drawable.additional_lanladex_iphone_icons12g);
               }
            }
         }
         applyDimming(imgView, isCloud);
      }
   }

   @SuppressWarnings("deprecation")
   private static void applyDimming(final ImageView imgView, final boolean isCloud) {
      // Fully opaque (255) when isCloud is true, and dimmed to 65 otherwise; the int overload of
      // setAlpha is deprecated, hence the suppression.
      imgView.setAlpha(isCloud ? 255 : 65);
   }
}

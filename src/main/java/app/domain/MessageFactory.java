/*
 * Maps short type keys to new, empty objects of the matching Encodable type. Each call to
 * findFactory builds a separate instance, or returns null when the key has no case. register hands
 * one instance of this factory to the base class. Several simple class names exist in more than
 * one package, so some cases use fully qualified names. In this code the key is the only thing
 * that selects the type.
 */
package app.domain;

import app.access2.AllMembersGroup;
import app.access2.ClearanceEntry;
import app.access2.FolderElement;
import app.access2.KeyedChild;
import app.access2.KeyedNode;
import app.activity.EmptyRecord;
import app.activity.EntryRecordA;
import app.activity.EntryRecordB;
import app.activity.IdentRecord;
import app.activity.ListRecord;
import app.activity.MarkerRecord;
import app.activity.PayloadRecord;
import app.activity.PlainRecord;
import app.activity.ProfileRecord;
import app.activity.ProviderRecord;
import app.entity2.CompanyAdmins;
import app.entity2.CompanyElement;
import app.entity2.CompanyPowerKeys;
import app.entity2.EncryptedFolder;
import app.entity2.Favorites;
import app.entity2.LegacyElement;
import app.entity2.LegacyNode;
import app.entity2.PostGroup;
import app.entity2.Playlist;
import app.entity2.RecycleBin;
import app.entity2.SecureElement;
import app.entity2.VersionedEntry;
import app.melvenex.ChildListMeta;
import app.melvenex.FileMeta;
import app.melvenex.MelveNex;
import app.melvenex.LinkMeta;
import app.melvenex.LinkedMelveNex;
import app.melvenex.PasswordKeys;
import app.melvenex.SharedMeta;
import app.group.BTreeHeader;
import app.group.EntryPage;
import app.group.GroupClearances;
import app.group.GroupElement;
import app.group.GroupRoles;
import app.group.GroupState;
import app.group.NodeRef;
import app.group.Role;
import app.group.ValueLeaf;
import app.group.transaction.UpdateAccessRightsTransaction;
import app.group.transaction.ConfirmTransaction;
import app.group.transaction.ConnectTransaction;
import app.group.transaction.DeclineMembershipTransaction;
import app.group.transaction.GroupRepairTransaction;
import app.group.transaction.GroupTransaction;
import app.group.transaction.GroupTransaction2;
import app.group.transaction.InviteTransaction;
import app.group.transaction.RemoveMemberFromPrivateGroupTransaction;
import app.group.transaction.RemoveMemberTransaction;
import app.group.transaction.SetBoolFlagTransaction;
import app.group.transaction.SetLockTransaction;
import app.group.transaction.SetMemberRoleTransaction;
import app.group.transaction.SetSharedStateTransaction;
import app.group.transaction.UpdateMembershipTransaction;
import app.group2.ChangePermissionsCommand;
import app.group2.ClearanceDeleteCommand;
import app.group2.CreateGroupCommand;
import app.group2.EditRoleElementTransaction;
import app.group2.GroupCreateCommand;
import app.group2.InvitationDeclineCommand;
import app.group2.InviteMembersCommand;
import app.group2.MemberConfirmCommand;
import app.group2.PermissionChangeCommand;
import app.group2.RemoveGroupMembersTransaction;
import app.group2.RemovePermissionsCommand;
import app.group2.RemoveRoleMembersTransaction;
import app.group2.RoleDeleteCommand;
import app.group2.SetRoleAdminCommand;
import app.journal.ChangeJournal;
import app.journal.JournaledChildren;
import app.journal.SortedChangeIndex;
import app.journal.VersionedRef;
import app.lock.ArrayMessage;
import app.lock.CursorMessage;
import app.lock.EntryList;
import app.lock.FlagMessage;
import app.lock.ItemBatch;
import app.lock.LegacyListMessage;
import app.lock.NamedRequest;
import app.lock.SessionMessage;
import app.lock.TaggedMessage;
import app.metadata.ChunkSet;
import app.metadata.EntryInfo;
import app.metadata.EntryListMessage;
import app.metadata.KeyCheck;
import app.metadata.NameListMessage;
import app.metadata.PeriodicSchedule;
import app.metadata.StatusUpdate;
import app.metadata.SyncHistory;
import app.metadata.SyncStatus;
import app.metadata.TaggedEntry;
import app.messages.AttachMessage;
import app.messages.FinishMessage;
import app.messages.ListAddMessage;
import app.messages.ShareSettingsMessage;
import app.move.MoveChildrenTransaction;
import app.policy.PermissionAcl;
import app.profile.BulkItemList;
import app.profile.SyncWorkspace;
import app.profile.UserSettings;
import app.queue.MetaTransactionData;
import app.queue.MetaTransactionResponse;
import app.queue.StateMessage;
import app.layout.PanelLayout;
import app.layout.ToggleSettings;
import app.recent.DownloadRecord;
import app.recent.RecentDownloadList;
import app.resource.FileResource;
import app.resource.NamedByteArrayResource;
import app.resource.NamedFileResource;
import app.resource.NamedTimedByteArrayResource;
import app.resource.UrlResource;
import app.sharing.AccessGrantOp;
import app.sharing.ApplyFilterTransaction;
import app.sharing.AttributeBatchTransaction;
import app.sharing.CommentTransaction;
import app.sharing.CommentTransaction2;
import app.sharing.CreateItemTransaction;
import app.sharing.CreateItemTransaction2;
import app.sharing.DeleteLinkTransaction;
import app.sharing.FilterTransaction;
import app.sharing.FireEventTransaction;
import app.sharing.FlagSetOp;
import app.sharing.ItemCollector;
import app.sharing.ListRemovalTransaction;
import app.sharing.MoveCopyTransaction;
import app.sharing.MoveItemTransaction;
import app.sharing.RemoveLinkTransaction;
import app.sharing.RenameTransaction;
import app.sharing.SetKeyTransaction;
import app.sharing.SetLabelsTransaction;
import app.sharing.SetMembersTransaction;
import app.sharing.SetMetadataTransaction;
import app.sharing.SetNameTransaction;
import app.sharing.SetAttachmentsTransaction;
import app.sharing.SetTimestampTransaction;
import app.sharing.SetTimestampTransaction2;
import app.sharing.UpdateLinkTransaction;
import app.state.MetaRecord;
import app.sync2.ScheduleSyncOp;
import app.sync2.SyncCompatOp;
import app.sync2.SyncStartOp;
import app.timed.FirstKindEvent;
import app.timed.SecondKindEvent;
import app.timed.ThirdKindEvent;
import app.transaction2.ActionTransaction;
import app.transaction2.DeprecatedTransaction;
import app.transaction2.ItemsTransaction;
import app.transaction2.LegacyTransaction;
import app.transaction2.MarkUploadedTransaction;
import app.transaction2.UnsupportedTransaction;
import app.transaction3.AddFileTransaction;
import app.transaction3.AddItemsTransaction;
import app.transaction3.AddLinksTransaction;
import app.transaction3.CopyTransaction;
import app.transaction3.CreateFolderTransaction;
import app.transaction3.CreatePostingTransaction;
import app.transaction3.DeleteTransaction;
import app.transaction3.FavoriteChildrenTransaction;
import app.transaction3.FavoriteTransaction;
import app.transaction3.GroupPostingTransaction;
import app.transaction3.LinkTransaction;
import app.transaction3.MigrateNamedChildren;
import app.transaction3.NameResolveTransaction;
import app.transaction3.PlaceholderTransaction;
import app.transaction3.PostItemsTransaction;
import app.transaction3.RemovePostingsTransaction;
import app.transaction3.ReplaceFileTransaction;
import app.transaction3.TrashTransaction;
import game.action.RemovePendingEntryTransaction;
import game.action.RemoveClearancesTransaction;
import game.action.ClearanceMembersTransaction;
import game.action.AddAdminTransaction;
import game.action.GroupClearanceListTransaction;
import game.action.GroupCreateTransaction;
import game.action.GroupShareTransaction;
import game.action.ItemAppendTransaction;
import game.action.AddLegacyMappingTransaction;
import game.action.LockTargetAction;
import game.action.ParentLinkTransaction;
import game.action.SetCompanyTransaction;
import game.action.RemoveWelcomeIdTransaction;
import game.action.RemoveAdminTransaction;
import game.action.TimestampedCreateTransaction;
import codec4.Encodable;
import changeset.ChangeBlobs;
import changeset.ChangeDeletions;
import changeset.ChangeEntries;
import changeset.ChangeHeader;
import changeset.ChangeItems;
import changeset.ChangeMarker;
import message2.ChangeSet;
import changeset.ChangeState;
import changeset.ChangeSummary;
import message2.LegacyRecord1411;
import message2.NamedState;
import message2.ContactSetRecord;
import app.records.EditElementRecord;
import app.records.ObjectRecord;
import app.records.ScheduleRecord;
import errors.ElementConflictException;
import errors.ErrorMessage;
import errors.ElementException;
import protocol.messages.ChannelUpdate;
import protocol.messages.ConfigMessage;
import clearance2.ClearanceMap;
import clearance2.GroupRoom;
import security.clearance.AllFriendsCategory;
import security.clearance.ExtendedRecord;
import security.clearance.NamedFriendCategory;
import security.clearance.ProxyRecord;
import filefilter.BlobElement;
import filefilter.DefaultFilterSetup;
import filefilter.FilterAction;
import filefilter.FilterHeaderList;
import filefilter.FilterMap;
import filefilter.NamedFilterRecord;
import filefilter.RecordedElement;
import localcache.ChunkLayout;
import command.CommandRecord;
import command.LegacyCommand;

/**
 * Shares its simple name with its superclass, so the superclass is named by its full package here.
 */
public final class MessageFactory extends app.serial.reader.MessageFactory {
  /**
   * Each call passes a newly built factory to the inherited static register; DomainApplication
   * calls this at the start of its constructor.
   */
  public static void register() {
    register(new MessageFactory());
  }

  @Override
  public final Encodable findFactory(short key) {
    // Starts as null so that any key without a case, including negative keys and gaps such as 8,
    // 13, 14 and 1414, returns null through the default branch.
    Encodable value = null;
    // Case labels run from 1 to 2503, all within the short range, so every label can match; keys
    // above 2503 or below 1 always return null.
    switch (key) {
      case 1:
        value = new VersionedEntry();
        break;
      case 2:
        value = new EncryptedFolder();
        break;
      case 3:
        value = new SecureElement();
        break;
      case 4:
        value = new GroupRoom();
        break;
      case 5:
        // This GroupElement comes from app.group; key 40 builds the unrelated
        // app.access2.GroupElement, so a change to one class does not affect the other key.
        value = new GroupElement();
        break;
      case 6:
        value = new Playlist();
        break;
      case 7:
        value = new FolderElement();
        break;
      case 9:
        value = new NamedFriendCategory();
        break;
      case 10:
        // Three different ClearanceList types are built: key 10 from security.clearance, key 38
        // from app.access2 and key 328 from clearance2, so each is written with its full package
        // name.
        value = new security.clearance.ClearanceList();
        break;
      case 11:
        value = new NamedFilterRecord();
        break;
      case 12:
        value = new BlobElement();
        break;
      case 15:
        value = new Favorites();
        break;
      case 21:
        value = new VersionedRef();
        break;
      case 22:
        value = new ChangeJournal();
        break;
      case 23:
        value = new JournaledChildren();
        break;
      case 24:
        value = new SortedChangeIndex();
        break;
      case 25:
        value = new PostGroup();
        break;
      case 26:
        // Keys 21 to 31 have cases for every value except 32; findFactory((short) 32) returns
        // null.
        value = new LegacyElement();
        break;
      case 27:
        value = new RecycleBin();
        break;
      case 28:
        value = new FilterMap();
        break;
      case 29:
        value = new LegacyNode();
        break;
      case 30:
        value = new SyncStatus();
        break;
      case 31:
        value = new RecordedElement();
        break;
      case 33:
        value = new StatusUpdate();
        break;
      case 34:
        value = new SyncHistory();
        break;
      case 35:
        value = new AllMembersGroup();
        break;
      case 36:
        value = new KeyedNode();
        break;
      case 37:
        value = new KeyedChild();
        break;
      case 38:
        // Key 38 is the app.access2 ClearanceList, distinct from the types built for keys 10 and
        // 328.
        value = new app.access2.ClearanceList();
        break;
      case 39:
        value = new ClearanceEntry();
        break;
      case 40:
        value = new app.access2.GroupElement();
        break;
      case 41:
        value = new FilterAction();
        break;
      case 43:
        // Key 42 has no case here; FirstMessageFactory in this package builds that key, and also
        // 268 to 270, 330 and 362.
        value = new CompanyElement();
        break;
      case 49:
        value = new CompanyPowerKeys();
        break;
      case 50:
        value = new CompanyAdmins();
        break;
      case 51:
        value = new PasswordKeys();
        break;
      case 52:
        // Keys 52 through 57 all build types from the app.melvenex package; keys 44 to 48 and 59,
        // 60 have no case and return null.
        value = new MelveNex();
        break;
      case 53:
        value = new LinkedMelveNex();
        break;
      case 54:
        value = new LinkMeta();
        break;
      case 55:
        value = new ChildListMeta();
        break;
      case 56:
        value = new SharedMeta();
        break;
      case 57:
        value = new FileMeta();
        break;
      case 58:
        value = new KeyCheck();
        break;
      case 61:
        value = new AllFriendsCategory();
        break;
      case 62:
        value = new ProxyRecord();
        break;
      case 63:
        value = new GroupState();
        break;
      case 65:
        value = new Role();
        break;
      case 66:
        value = new ValueLeaf();
        break;
      case 67:
        value = new EntryPage();
        break;
      case 68:
        value = new ExtendedRecord();
        break;
      case 70:
        // Keys 70 through 79 form an unbroken run, and each one builds a type imported from
        // app.activity.
        value = new IdentRecord();
        break;
      case 71:
        // This PayloadRecord is the app.activity type; key 1423 builds the separate
        // changeset.PayloadRecord.
        value = new PayloadRecord();
        break;
      case 72:
        value = new PlainRecord();
        break;
      case 73:
        value = new EntryRecordB();
        break;
      case 74:
        value = new ProviderRecord();
        break;
      case 75:
        value = new MarkerRecord();
        break;
      case 76:
        value = new ProfileRecord();
        break;
      case 77:
        value = new EntryRecordA();
        break;
      case 78:
        value = new ListRecord();
        break;
      case 79:
        value = new EmptyRecord();
        break;
      case 97:
        value = new ChannelUpdate();
        break;
      case 98:
        value = new PermissionAcl();
        break;
      case 103:
        // Key 103 builds the app.sharing CommentTransaction; key 157 builds
        // app.transaction2.CommentTransaction, which is a different class.
        value = new CommentTransaction();
        break;
      case 104:
        // Key 104 builds the LegacyTransaction imported from app.transaction2; key 199 builds the
        // one in app.group.transaction.
        value = new LegacyTransaction();
        break;
      case 105:
        value = new LinkTransaction();
        break;
      case 107:
        value = new MoveCopyTransaction();
        break;
      case 108:
        value = new CommentTransaction2();
        break;
      case 109:
        value = new SetLabelsTransaction();
        break;
      case 110:
        // Names such as transaction.X and transaction2.X refer to top-level packages named
        // transaction and transaction2, not to the imported app.transaction2 package, because Java
        // does not resolve package names relative to the current one.
        value = new transaction.LockAndRegisterTransaction();
        break;
      case 111:
        value = new SetTimestampTransaction();
        break;
      case 112:
        value = new UnsupportedTransaction();
        break;
      case 113:
        value = new CreateFolderTransaction();
        break;
      case 114:
        value = new MoveChildrenTransaction();
        break;
      case 116:
        value = new AddFileTransaction();
        break;
      case 118:
        value = new AddItemsTransaction();
        break;
      case 119:
        value = new SetAttachmentsTransaction();
        break;
      case 120:
        // Keys 120 and 182 both build transaction2.ResumableTransaction, so a change to that class
        // affects how both keys decode.
        value = new transaction2.ResumableTransaction();
        break;
      case 121:
        value = new transaction.AppendObjectTransaction();
        break;
      case 122:
        value = new transaction.ReleaseTransaction();
        break;
      case 123:
        value = new transaction.CompositeTransaction();
        break;
      case 124:
        value = new MoveItemTransaction();
        break;
      case 125:
        value = new DeprecatedTransaction();
        break;
      case 127:
        value = new AddLinksTransaction();
        break;
      case 135:
        value = new FavoriteTransaction();
        break;
      case 140:
        value = new DeclineMembershipTransaction();
        break;
      case 143:
        value = new SetLockTransaction();
        break;
      case 144:
        value = new ReplaceFileTransaction();
        break;
      case 145:
        value = new transaction2.BatchLookupTransaction();
        break;
      case 146:
        // Key 146 builds SetNameTransaction, and key 149 builds the app.sharing RenameTransaction;
        // key 244 builds the separate transaction.RenameTransaction.
        value = new SetNameTransaction();
        break;
      case 147:
        value = new FireEventTransaction();
        break;
      case 149:
        value = new RenameTransaction();
        break;
      case 150:
        value = new PlaceholderTransaction();
        break;
      case 153:
        value = new MarkUploadedTransaction();
        break;
      case 155:
        value = new AttachMessage();
        break;
      case 157:
        value = new app.transaction2.CommentTransaction();
        break;
      case 158:
        value = new FlagSetOp();
        break;
      case 159:
        value = new CommandRecord();
        break;
      case 163:
        value = new CopyTransaction();
        break;
      case 165:
        value = new CreatePostingTransaction();
        break;
      case 166:
        value = new GroupPostingTransaction();
        break;
      case 167:
        value = new PostItemsTransaction();
        break;
      case 168:
        value = new UpdateLinkTransaction();
        break;
      case 170:
        value = new GroupTransaction();
        break;
      case 171:
        value = new ConfirmTransaction();
        break;
      case 172:
        value = new SetMemberRoleTransaction();
        break;
      case 173:
        value = new GroupTransaction2();
        break;
      case 174:
        value = new GroupCreateTransaction();
        break;
      case 175:
        value = new InviteTransaction();
        break;
      case 177:
        value = new RemoveMemberFromPrivateGroupTransaction();
        break;
      case 178:
        value = new RemoveMemberTransaction();
        break;
      case 179:
        value = new SetBoolFlagTransaction();
        break;
      case 180:
        value = new UpdateAccessRightsTransaction();
        break;
      case 181:
        value = new SetSharedStateTransaction();
        break;
      case 182:
        // Second key for transaction2.ResumableTransaction; see key 120.
        value = new transaction2.ResumableTransaction();
        break;
      case 184:
        value = new transaction2.FetchTransaction();
        break;
      case 185:
        value = new transaction2.BatchUpdateTransaction();
        break;
      case 186:
        value = new transaction2.CreateTransaction();
        break;
      case 187:
        value = new ConnectTransaction();
        break;
      case 189:
        value = new UpdateMembershipTransaction();
        break;
      case 191:
        value = new GroupRepairTransaction();
        break;
      case 192:
        value = new transaction.MoveTransaction();
        break;
      case 193:
        value = new transaction.StartTransaction();
        break;
      case 194:
        value = new transaction.RemoveLockTransaction();
        break;
      case 195:
        value = new transaction.GrantRightsTransaction();
        break;
      case 196:
        value = new FavoriteChildrenTransaction();
        break;
      case 198:
        value = new AccessGrantOp();
        break;
      case 199:
        // Fully qualified because LegacyTransaction is also imported from app.transaction2 for key
        // 104.
        value = new app.group.transaction.LegacyTransaction();
        break;
      case 200:
        value = new ListAddMessage();
        break;
      case 202:
        value = new transaction.UpdateAccessTransaction();
        break;
      case 210:
        value = new FinishMessage();
        break;
      case 211:
        value = new LegacyCommand();
        break;
      case 212:
        value = new ShareSettingsMessage();
        break;
      case 215:
        value = new ScheduleRecord();
        break;
      case 216:
        value = new ObjectRecord();
        break;
      case 217:
        value = new TrashTransaction();
        break;
      case 218:
        value = new FilterTransaction();
        break;
      case 219:
        value = new RemovePostingsTransaction();
        break;
      case 220:
        value = new AttributeBatchTransaction();
        break;
      case 223:
        value = new transaction.ApplyChangesTransaction();
        break;
      case 226:
        value = new CreateItemTransaction();
        break;
      case 227:
        value = new SetTimestampTransaction2();
        break;
      case 228:
        value = new SetMetadataTransaction();
        break;
      case 229:
        value = new RemoveLinkTransaction();
        break;
      case 232:
        value = new DeleteTransaction();
        break;
      case 233:
        value = new SetMembersTransaction();
        break;
      case 234:
        value = new DeleteLinkTransaction();
        break;
      case 239:
        value = new EditElementRecord();
        break;
      case 241:
        value = new ListRemovalTransaction();
        break;
      case 242:
        value = new SetKeyTransaction();
        break;
      case 244:
        // Qualified to keep it apart from the imported app.sharing RenameTransaction used for key
        // 149.
        value = new transaction.RenameTransaction();
        break;
      case 245:
        value = new ApplyFilterTransaction();
        break;
      case 246:
        value = new CreateItemTransaction2();
        break;
      case 248:
        value = new DefaultFilterSetup();
        break;
      case 250:
        // Keys 250 through 267 have a case for every value, and some types repeat:
        // PermissionChangeCommand for 257 and 266, and RemoveGroupMembersTransaction for 262 and
        // 265.
        value = new GroupCreateCommand();
        break;
      case 251:
        value = new InviteMembersCommand();
        break;
      case 252:
        value = new MemberConfirmCommand();
        break;
      case 253:
        value = new CreateGroupCommand();
        break;
      case 254:
        value = new InvitationDeclineCommand();
        break;
      case 255:
        value = new SetRoleAdminCommand();
        break;
      case 256:
        value = new EditRoleElementTransaction();
        break;
      case 257:
        value = new PermissionChangeCommand();
        break;
      case 258:
        value = new ChangePermissionsCommand();
        break;
      case 259:
        value = new RemoveRoleMembersTransaction();
        break;
      case 260:
        value = new RoleDeleteCommand();
        break;
      case 261:
        value = new ClearanceDeleteCommand();
        break;
      case 262:
        value = new RemoveGroupMembersTransaction();
        break;
      case 263:
        value = new RemovePermissionsCommand();
        break;
      case 264:
        value = new MigrateNamedChildren();
        break;
      case 265:
        // Same type as key 262; both keys yield a new RemoveGroupMembersTransaction.
        value = new RemoveGroupMembersTransaction();
        break;
      case 266:
        // Same type as key 257; both keys yield a new PermissionChangeCommand.
        value = new PermissionChangeCommand();
        break;
      case 267:
        value = new ItemsTransaction();
        break;
      case 271:
        // Keys 268 to 270 have no case here, so findFactory returns null for them;
        // FirstMessageFactory has cases for those keys.
        value = new TimestampedCreateTransaction();
        break;
      case 272:
        value = new GroupShareTransaction();
        break;
      case 273:
        value = new RemoveWelcomeIdTransaction();
        break;
      case 274:
        value = new ItemAppendTransaction();
        break;
      case 275:
        value = new SetCompanyTransaction();
        break;
      case 276:
        value = new RemovePendingEntryTransaction();
        break;
      case 277:
        value = new AddAdminTransaction();
        break;
      case 278:
        value = new RemoveAdminTransaction();
        break;
      case 279:
        value = new ClearanceMembersTransaction();
        break;
      case 280:
        value = new SyncStartOp();
        break;
      case 281:
        value = new ParentLinkTransaction();
        break;
      case 282:
        value = new ScheduleSyncOp();
        break;
      case 283:
        value = new SyncCompatOp();
        break;
      case 284:
        value = new ActionTransaction();
        break;
      case 290:
        // Keys 285 to 289 have no case and return null, so the game.action run resumes at 290.
        value = new GroupClearanceListTransaction();
        break;
      case 291:
        value = new LockTargetAction();
        break;
      case 292:
        value = new AddLegacyMappingTransaction();
        break;
      case 293:
        value = new RemoveClearancesTransaction();
        break;
      case 300:
        value = new SyncWorkspace();
        break;
      case 305:
        value = new UserSettings();
        break;
      case 310:
        value = new BTreeHeader();
        break;
      case 311:
        value = new GroupRoles();
        break;
      case 312:
        value = new NodeRef();
        break;
      case 323:
        value = new ClearanceMap();
        break;
      case 328:
        value = new clearance2.ClearanceList();
        break;
      case 350:
        // entry here is a top-level package, as with transaction and transaction2; keys 350 and
        // 351 both build types from it.
        value = new entry.LocalVariableEntry();
        break;
      case 351:
        value = new entry.LanladexEntry();
        break;
      case 360:
        // Key 360 builds clearance2.GroupClearances, while key 361 builds the app.group
        // GroupClearances imported above.
        value = new clearance2.GroupClearances();
        break;
      case 361:
        value = new GroupClearances();
        break;
      case 375:
        value = new FirstKindEvent();
        break;
      case 376:
        value = new ThirdKindEvent();
        break;
      case 377:
        value = new SecondKindEvent();
        break;
      case 1007:
        // Only keys 1007, 1400 and 1415 pass a constructor argument, a byte of 0 in each case;
        // every other case uses a no-argument constructor.
        value = new ChunkSet((byte) 0);
        break;
      case 1104:
        value = new BulkItemList();
        break;
      case 1108:
        value = new ChunkLayout();
        break;
      case 1120:
        // Keys 1120 through 1124 form an unbroken run, and each one builds a type from
        // app.resource.
        value = new FileResource();
        break;
      case 1121:
        value = new UrlResource();
        break;
      case 1122:
        value = new NamedTimedByteArrayResource();
        break;
      case 1123:
        value = new NamedByteArrayResource();
        break;
      case 1124:
        value = new NamedFileResource();
        break;
      case 1206:
        value = new DownloadRecord();
        break;
      case 1207:
        value = new RecentDownloadList();
        break;
      case 1302:
        // Keys 1302, 1398 and 1399 all build types from app.queue; keys between them have no case.
        value = new MetaTransactionResponse();
        break;
      case 1398:
        value = new MetaTransactionData();
        break;
      case 1399:
        value = new StateMessage();
        break;
      case 1400:
        // Example: findFactory((short) 1400) returns a new EntryList built with a byte argument of
        // 0, while findFactory((short) 1414) finds no case and returns null.
        value = new EntryList((byte) 0);
        break;
      case 1401:
        value = new ChangeHeader();
        break;
      case 1402:
        value = new LegacyListMessage();
        break;
      case 1403:
        value = new ItemBatch();
        break;
      case 1404:
        value = new ChangeItems();
        break;
      case 1405:
        value = new ChangeDeletions();
        break;
      case 1406:
        value = new ChangeBlobs();
        break;
      case 1407:
        value = new NamedState();
        break;
      case 1408:
        value = new ChangeState();
        break;
      case 1409:
        value = new ChangeEntries();
        break;
      case 1410:
        value = new ChangeSummary();
        break;
      case 1411:
        // Keys 1400 to 1413 and 1415 to 1426 draw on several packages: app.lock, changeset and
        // message2, plus app.metadata, app.sharing and filefilter.
        value = new LegacyRecord1411();
        break;
      case 1412:
        value = new ChangeMarker();
        break;
      case 1413:
        value = new ContactSetRecord();
        break;
      case 1415:
        // Second of the changeset-range types built with a byte argument of 0; the key just before
        // it, 1414, has no case.
        value = new ChangeSet((byte) 0);
        break;
      case 1416:
        value = new PeriodicSchedule();
        break;
      case 1417:
        value = new NameListMessage();
        break;
      case 1418:
        value = new ArrayMessage();
        break;
      case 1419:
        value = new FlagMessage();
        break;
      case 1420:
        value = new TaggedMessage();
        break;
      case 1421:
        value = new ItemCollector();
        break;
      case 1422:
        value = new FilterHeaderList();
        break;
      case 1423:
        // Qualified because a PayloadRecord from app.activity is also imported, for key 71.
        value = new changeset.PayloadRecord();
        break;
      case 1424:
        value = new CursorMessage();
        break;
      case 1425:
        value = new SessionMessage();
        break;
      case 1426:
        value = new NamedRequest();
        break;
      case 1441:
        // Keys 1427 to 1440 and 1442 to 1449 have no case, so they return null.
        value = new MetaRecord();
        break;
      case 1450:
        value = new EntryInfo();
        break;
      case 1451:
        value = new TaggedEntry();
        break;
      case 1452:
        value = new EntryListMessage();
        break;
      case 1460:
        value = new ConfigMessage();
        break;
      case 1800:
        // Keys 1800, 1817 and 1831 build types from the errors package; like every other case,
        // they are only constructed and returned by this method.
        value = new ElementException();
        break;
      case 1817:
        value = new ElementConflictException();
        break;
      case 1830:
        // Key 1830 sits between the errors-package keys but builds a type imported from
        // app.transaction3.
        value = new NameResolveTransaction();
        break;
      case 1831:
        value = new ErrorMessage();
        break;
      case 2501:
        // Keys 2501 and 2503 are the highest keys handled, and both build types from app.layout;
        // 2502 has no case.
        value = new PanelLayout();
        break;
      case 2503:
        value = new ToggleSettings();
        break;
      default:
        // Leaves value at its initial null, which findFactory returns to signal an unknown key.
        break;
    }
    // Every matched case builds a new object, so two calls with the same key never return the same
    // instance.
    return value;
  }
}

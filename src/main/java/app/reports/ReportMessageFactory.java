package app.reports;

import app.message.*;
import app.serial.reader.BaseMessage;
import app.serial.reader.MessageFactory;
import codec4.Encodable;

/**
 * Creates the report messages of app.message (type ids 29xx) for decoding.
 */
public final class ReportMessageFactory extends MessageFactory {

	public static void register() {
		MessageFactory.register(new ReportMessageFactory());
	}

	/**
	 * A fresh, empty message for the given type id, or null when the id is not a report's.
	 */
	@Override
	public final Encodable findFactory(final short id) {
		final BaseMessage result;
		switch (id) {
		case 2901:
			result = new MetricRecord();
			break;
		case 2903:
			result = new MachineLoginReport();
			break;
		case 2905:
			result = new RankPacket();
			break;
		case 2906:
			result = new DeadlinePacket();
			break;
		case 2909:
			result = new CounterMessage();
			break;
		case 2910:
			result = new UserNameMessage();
			break;
		case 2912:
			result = new MessageRecord();
			break;
		case 2914:
			result = new ConnectionMessage();
			break;
		case 2915:
			result = new ChannelStatus();
			break;
		case 2916:
			result = new MachineInfoMessage();
			break;
		case 2917:
			result = new LevelMessage();
			break;
		case 2919:
			result = new RangeWindow();
			break;
		case 2920:
			result = new StampedText();
			break;
		case 2921:
			result = new IntervalWindow();
			break;
		case 2922:
			result = new RecordPacket();
			break;
		case 2924:
			result = new LabelMessage();
			break;
		case 2925:
			result = new PositionMessage();
			break;
		case 2926:
			result = new ProfileRecord();
			break;
		case 2927:
			result = new RateRecord();
			break;
		case 2928:
			result = new ScoreEntry();
			break;
		case 2935:
			result = new FlagMessage();
			break;
		case 2936:
			result = new TimeRangePacket();
			break;
		case 2937:
			result = new TokenMessage();
			break;
		case 2938:
			result = new SessionFlag();
			break;
		case 2939:
			result = new TextFlagPacket();
			break;
		case 2940:
			result = new LegacyTimestamp();
			break;
		case 2942:
			result = new WebDownloadReport();
			break;
		case 2945:
			result = new InvoiceRecord();
			break;
		case 2946:
			result = new LegacyRetryPacket();
			break;
		case 2949:
			result = new SlotExpiryPacket();
			break;
		case 2950:
			result = new ContactRecord2();
			break;
		case 2952:
			result = new TokenRecord();
			break;
		case 2953:
			result = new CounterValue();
			break;
		case 2954:
			result = new FlaggedRecord();
			break;
		case 2956:
			result = new TimedModePacket();
			break;
		case 2957:
			result = new TimestampRecord();
			break;
		case 2958:
			result = new LabelActivePacket();
			break;
		case 2959:
			result = new ProgressCounter();
			break;
		case 2960:
			result = new ReportMessage();
			break;
		case 2961:
			result = new NetworkSessionReport();
			break;
		case 2962:
			result = new TransferStatus();
			break;
		case 2963:
			result = new SessionSnapshot();
			break;
		case 2964:
			result = new ScoreSummary();
			break;
		case 2965:
			result = new LegacyEvent();
			break;
		case 2967:
			result = new UserStats();
			break;
		case 2968:
			result = new TimestampValue();
			break;
		case 2969:
			result = new DeviceMessage();
			break;
		case 2970:
			result = new NamedEvent();
			break;
		case 2971:
			result = new DetailedRecord();
			break;
		case 2972:
			result = new UsageCounters();
			break;
		case 2973:
			result = new StatsPacket();
			break;
		case 2974:
			result = new DeviceInfo2();
			break;
		case 2975:
			result = new QuotaRecord();
			break;
		case 2976:
			result = new ProfilePacket();
			break;
		case 2977:
			result = new LimitRecord();
			break;
		case 2978:
			result = new TuningParams();
			break;
		case 2979:
			result = new ContactDetailsPacket();
			break;
		case 2980:
			result = new AccountRecord();
			break;
		case 2981:
			result = new LabelRecord();
			break;
		case 2982:
			result = new SubscriptionRecord();
			break;
		case 2983:
			result = new ContactRecord();
			break;
		default:
			result = null;
			break;
		}
		return result;
	}
}

// Stand-in for another product's linking notification models: only what the graph server uses.
namespace java com.calbetia.frugal.linking.notification.model

include "linking_api.thrift"

enum ReceiptType {
  PUBLISH = 0,
  UPDATE = 1,
  CREATION = 2,
  REMOVAL = 3
}

struct LinkBody {
  1: list<linking_api.Link> linkSet
}

struct ReceiptBody {
  1: ReceiptType event
  2: optional linking_api.LinkingError err
}

union NotificationBody {
  1: LinkBody creationBody
  2: ReceiptBody receiptBody
  3: LinkBody breakBody
}

struct Notification {
  1: i64 txID
  2: string scope
  3: NotificationBody body
}

struct NotificationWithContext {
  1: Notification notification
}

// Stand-in for another product's linking services: the payloads of the hand-written
// FLinkingService, with only the calls the graph server makes.
namespace java com.calbetia.frugal.linking.frontend

include "linking_api.thrift"
include "linking_notification.thrift"

service LinkingService {
  void updateValues(1: map<string, string> values, 2: i64 revision)
  void publish(1: list<string> scopes, 2: i64 revision)
  void remove(1: list<string> targets, 2: i64 revision)
  void acknowledgeNotification(1: i64 txID, 2: string scope, 3: i64 revision)
  linking_api.LinksResults getAtHead(1: list<string> scopes, 2: string cursor, 3: string limit)
  i64 getNextNotificationTxID(1: string scope)
  linking_notification.NotificationWithContext getNotification(1: i64 txID, 2: string scope, 3: string startAt, 4: string stopAt)
}

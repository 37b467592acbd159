// Stand-in for another product's link directory service: the payloads of the hand-written
// FTargetResolverService, with only the calls the graph server serves.
namespace java com.calbetia.frugal.linking.directory

include "model.thrift"
include "linking_directory_model.thrift"

service TargetResolverService {
  model.ServiceHealthStatus checkServiceHealth() throws (1: model.BaseError error)
  void ping()
  model.Info getInfo()
  model.Health getHealth()
  linking_directory_model.LinkDescription resolveTarget(1: string target) throws (1: linking_directory_model.DirectoryException error)
}

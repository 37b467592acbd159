// Stand-in for another product's link directory models: only what the graph server uses.
namespace java com.calbetia.frugal.linking.directory.model

enum ErrorCode {
  NOT_FOUND = 0,
  REMOTE_ERROR = 1
}

struct LinkDescription {
  1: string display
  2: string detail
  3: string url
}

exception DirectoryException {
  1: ErrorCode code
  2: string message
}

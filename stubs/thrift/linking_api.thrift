// Stand-in for another product's linking API models: only the types and fields the graph server uses.
namespace java com.calbetia.frugal.linking.api.model

enum ErrorCode {
  INVALID_JWT_TOKEN = 0,
  INVALID_TX_ID = 1,
  OUT_OF_ORDER = 2,
  NOT_FOUND = 3,
  INTERNAL = 4
}

struct Link {
  1: string target
}

struct LinksResults {
  1: list<Link> results
  2: optional string deprecatedNextCursor
}

struct LinkingError {
  1: ErrorCode code
  2: string message
}

// Stand-in for the shared service model of another product's API: only the types and fields
// that the graph server's handlers use.
namespace java com.calbetia.frugal.api.model

enum Status {
  HEALTHY = 0,
  ERROR = 1
}

enum HealthCondition {
  PASS = 0,
  WARN = 1,
  FAIL = 2
}

struct Health {
  1: Status status
  2: string message
}

struct Info {
  1: string name
  2: string version
  3: string repository
}

struct ServiceHealthStatus {
  1: string version
  2: HealthCondition condition
  3: string message
}

exception BaseError {
  1: string message
}
